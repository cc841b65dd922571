#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after dependency:copy-dependencies
# has put the AARs in target/aars/{main,test}/. Needs: unzip, aapt, javac.
#  1. unzip every AAR; put classes.jar (+ libs/*.jar) classes into target/classes (main)
#     or target/test-classes (test-only AARs)
#  2. aapt: app R + every library's R (--extra-packages) and the resource apk for Robolectric
#  3. javac the R.java files into target/classes
set -euo pipefail
cd "${1:-.}"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
rm -rf "$T/aar" "$T/generated-r"
mkdir -p "$T/aar" "$T/generated-r" "$T/classes" "$T/test-classes"

res_args=(); pkgs=()
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for f in "$T/aars/$scope"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar)
    [ "$scope" = test ] && [ -e "$T/aars/main/$n.aar" ] && continue
    d=$T/aar/$n
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -Z1 "$j" | grep '^META-INF/.*\.kotlin_module$' >> "$T/aar/.kotlin_modules" || true
      unzip -q -o "$j" -d "$out"
    done
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
    if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then   # the library's code uses <its package>.R
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

# Strip references to attributes that the API-29 framework-res.apk does not know (e.g. android:lStar,
# API 31), else aapt fails with "No resource identifier found for attribute ...".
known=$T/aar/.android-attrs
aapt dump resources "$FW" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$known"
used=$(grep -rhoE '(android:[A-Za-z0-9_]+=|name="android:[A-Za-z0-9_]+"|android:attr/[A-Za-z0-9_]+)' "$T/aar"/*/res --include='*.xml' \
       | sed -E 's/^(name="android:|android:attr\/|android:)//; s/[="]+$//' | sort -u)
unknown=$(comm -23 <(echo "$used") "$known")
echo "android-prep: stripping attrs unknown to API-29 framework-res:" $unknown
for a in $unknown; do
  grep -rlE "android:$a\b" "$T/aar"/*/res --include='*.xml' | xargs -r sed -i -E \
    -e "s/[[:space:]]+android:$a=\"[^\"]*\"//g" -e "/name=\"android:$a\"/d"
done

# aapt (v1) does not know the aapt2-only <id name="x"/> tag
grep -rl '<id name=' "$T/aar"/*/res --include='*.xml' | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g'

extra=$(printf "%s\n" "${pkgs[@]}" | grep . | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FW" \
  -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" \
  --min-sdk-version 24 --target-sdk-version 34 \
  -J "$T/generated-r" -F "$T/resources.apk"

# All AAR classes share one directory; two libraries with the same META-INF/x.kotlin_module
# would hide each other's top-level Kotlin functions from kotlinc. Fail loudly if that happens.
dups=$(sort "$T/aar/.kotlin_modules" | uniq -d)
[ -z "$dups" ] || { echo "android-prep: duplicate kotlin_module names: $dups" >&2; exit 1; }
find "$T/generated-r" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 11 -d "$T/classes" @"$T/r-sources.txt"
echo "android-prep: $(ls "$T"/aars/main | wc -l) main AARs, $(ls "$T"/aars/test 2>/dev/null | wc -l) test AARs, $(wc -l < "$T/r-sources.txt") R classes"

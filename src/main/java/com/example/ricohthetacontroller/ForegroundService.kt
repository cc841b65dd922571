/*
 * Runs one photo job in the foreground for each start request that carries a camera address and a
 * point id. The job asks the camera over its OSC HTTP commands to take a picture, polls the
 * command status until a file URL appears, downloads the file, re-encodes it as JPEG and posts it
 * with the point id as a multipart form. Each stage runs in its own IO coroutine and launches the
 * next, answering HTTP Digest challenges with headers built from stored credentials. Stages append
 * progress and error lines to a capped status set in shared preferences, and later stages also
 * show toasts. A counter of live runs goes up once per accepted start and down once when the run
 * ends, whatever the stage, and the service stops itself at zero.
 */
package com.example.ricohthetacontroller

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A started, not bound, service: all work comes in through start intents, and every network stage
 * runs on its own coroutine rather than on the main thread.
 */
class ForegroundService : Service() {

    /**
     * One client is shared by every stage and every run. Calls use execute(), so each call blocks
     * its IO thread until the reply or an exception arrives.
     */
    private val client = OkHttpClient()

    // Deleguojamas SharedPreferences inicializavimas
    private val prefs by lazy { getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE) }

    // Capture runs still going; the service stops itself when the last one ends.
    private val runs = AtomicInteger()

    /**
     * Called on the main thread once per start. The notification is posted before the extras are
     * checked, so even a start with missing data goes into the foreground before stopping.
     * START_NOT_STICKY means the system does not recreate the service after killing it, so an
     * interrupted run is not resumed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // 1. Sukuriam pranešimų kanalą
        createNotificationChannel()

        // 2. Paleidžiam kaip „Foreground Service“
        val notification: Notification = NotificationCompat.Builder(this, "photo_channel")
            .setContentTitle("Ricoh Theta Controller")
            .setContentText("Vykdomas fotografavimas fone")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .build()

        // Notification id 1 is reused, so every start replaces the same notification rather than
        // adding another.
        startForeground(1, notification)

        // 3. Išnagrinėjame, ką atsiuntė per Intent
        val cameraIp = intent?.getStringExtra("camera_ip")
        // Both extras read as null when the intent itself is null, and the blank check below
        // treats that the same as missing values.
        val pointId = intent?.getStringExtra("point_id")

        Log.d("ForegroundService", "cameraIp=$cameraIp, pointId=$pointId")

        // Jei nežinom IP arba pointID – sustabdom servisą (pvz., nes negalime siųsti)
        if (cameraIp.isNullOrBlank() || pointId.isNullOrBlank()) {
            Log.e("ForegroundService", "Nėra gautas IP ar point ID, stabdomas servisas.")
            stopSelf()
            return START_NOT_STICKY
        }

        // 4. Siunčiam Digest Auth užklausą
        runs.incrementAndGet()
        // The counter is raised before the launch so the run is counted before any of its
        // coroutines can call endRun. If a fast failure decremented first, the count would go to
        // -1 and then back to 0 on increment, and the service would never stop.
        sendDigestAuthRequest(cameraIp, pointId)

        // 5. Pagrindinis darbas (fotos gavimas etc.) vyks CoroutineScope(Dispatchers.IO) blokuose;
        // the step that ends the run calls endRun()
        return START_NOT_STICKY // servisas po nutraukimo nepaleidžiamas iš naujo
    }

    /**
     * Runs on every start. Registering the existing "photo_channel" id again does not add a second
     * channel. The id must match the one the builder uses, or on Android 8 and later the
     * notification has no channel to post to.
     */
    private fun createNotificationChannel() {
        // Nuo Android 8 (O) būtina notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "photo_channel",
                "Photo Capture Channel",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Returning null refuses every bind.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Each run must reach this exactly once, from the stage where it ends. Example: two starts
     * raise the count to 2. The first finished run drops it to 1 and nothing stops. The second
     * drops it to 0 and stopSelf is called.
     */
    private fun endRun() {
        if (runs.decrementAndGet() == 0) stopSelf()
    }

    // 1. Digest autentifikacija
    private fun sendDigestAuthRequest(ip: String, pointId: String) {
        // Each call starts its own scope, not tied to the service. The work keeps running after
        // onStartCommand returns, and each step launches the next: capture, status polling,
        // download, compression, upload. A step that hands on returns at once; the others end
        // the run.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = "http://$ip/osc/commands/execute"
                val jsonPayload = """
                    {
                        "name": "camera.takePicture"
                    }
                """.trimIndent()

                val requestBody = jsonPayload.toRequestBody("application/json".toMediaType())

                // Pirmas užklausos variantas be autentifikacijos
                val initialRequest = Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build()

                // Sent unsigned to draw the camera's Digest challenge. Only a 401 leads on to the
                // signed request. Any other code is recorded with its body as a failure, and the
                // run ends.
                val initialResponse = client.newCall(initialRequest).execute()

                if (initialResponse.code == 401) { // Autentifikacija reikalinga
                    // A 401 without the header leaves an empty challenge. extractDigestValue then
                    // returns empty strings for every field, and a header is still built and sent.
                    val authHeader = initialResponse.header("WWW-Authenticate") ?: ""
                    initialResponse.close()
                    // The uri argument is the path alone, matching the path of the URL being
                    // posted.
                    val digestHeader = generateDigestHeader(authHeader, "POST", "/osc/commands/execute")

                    // Vykdom užklausą su autentifikacija
                    val authenticatedRequest = Request.Builder()
                        .url(url)
                        .header("Authorization", digestHeader)
                        .post(jsonPayload.toRequestBody("application/json".toMediaType()))
                        .build()

                    val finalResponse = client.newCall(authenticatedRequest).execute()
                    // string() reads the body once and closes it. The same text is used both for
                    // extracting the id and for error messages.
                    val finalResponseBody = finalResponse.body?.string()

                    if (finalResponse.isSuccessful) {
                        val successMessage = "Photo capture initiated successfully."
                        addRequestStatus(successMessage)

                        // Needs a compact "id":"..." pair in the reply. A missing id ends the run
                        // with an error.
                        val photoId = extractPhotoId(finalResponseBody)
                        if (photoId != null) {
                            checkPhotoStatus(ip, photoId, pointId)
                            // Returning skips endRun below, so the run stays counted until the
                            // polling stage ends it.
                            return@launch
                        } else {
                            val errorMessage = "Failed to extract photo ID from response: $finalResponseBody"
                            addRequestStatus(errorMessage)
                        }
                    } else {
                        val errorMessage = "Failed to initiate photo capture. Response code: ${finalResponse.code}. Body: $finalResponseBody"
                        addRequestStatus(errorMessage)
                    }
                } else {
                    val errorMessage = "Failed to authenticate. Response code: ${initialResponse.code}. Body: ${initialResponse.body?.string()}"
                    addRequestStatus(errorMessage)
                }
            } catch (e: Exception) {
                val errorMessage = "Error sending digest auth request: ${e.message}"
                addRequestStatus(errorMessage)
            }
            // Reached on every outcome of this stage except the hand-off. That includes the
            // IllegalStateException from generateDigestHeader when credentials are blank, which
            // lands in the catch first.
            endRun()
        }
    }


    // 2. Nuotraukos būsenos tikrinimas
    private fun checkPhotoStatus(ip: String, photoId: String, pointId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = "http://$ip/osc/commands/status"
                val jsonPayload = """
            {
                "id": "$photoId"
            }
        """.trimIndent()

                // Holds the last challenge received. It is null until the first 401, so the first
                // poll goes out unsigned.
                var authHeader: String? = null
                // Counts consecutive 401 replies. It is reset only by a successful reply.
                var unauthorizedInARow = 0
                // The first pass goes out unsigned. After a 401, the challenge is kept, and every
                // later pass is signed with a fresh header built from it. The loop ends only on
                // "done", an unexpected state, an error (a second 401 in a row included, as the
                // credentials were refused), a 401 without a challenge, or an exception. While the
                // state stays "inProgress" it keeps polling with no limit.
                while (true) { // Nuolatinis bandymas, kol bus galutinis rezultatas
                    val requestBuilder = Request.Builder()
                        .url(url)
                        .post(
                            jsonPayload.toRequestBody("application/json".toMediaType())
                        )

                    // Jei turime autentifikacijos antraštę, naudojame ją
                    if (authHeader != null) {
                        val digestHeader = generateDigestHeader(authHeader, "POST", "/osc/commands/status")
                        requestBuilder.header("Authorization", digestHeader)
                    }

                    val request = requestBuilder.build()
                    val response = client.newCall(request).execute()
                    val responseBody = response.body?.string()

                    // ++ runs only when the code is 401, because && stops early otherwise. First
                    // 401: the count becomes 1, 1 < 2, and the challenge is stored. A 401 to the
                    // signed retry: the count becomes 2, the test fails, isSuccessful is false,
                    // and the final else records the error and breaks.
                    if (response.code == 401 && ++unauthorizedInARow < 2) { // Autentifikacija reikalinga
                        // Each accepted 401 replaces the kept challenge. Every signed pass calls
                        // generateDigestHeader again, which gives a new cnonce but always nc
                        // 00000001.
                        authHeader = response.header("WWW-Authenticate")
                        if (authHeader == null) {
                            val errorMessage = "Failed to get auth header for status check. Response Body: $responseBody"
                            addRequestStatus(errorMessage)
                            break
                        }
                    } else if (response.isSuccessful) {
                        // Clears the count so a later challenge, such as one for an expired nonce,
                        // again gets one unsigned-to-signed retry.
                        unauthorizedInARow = 0
                        val state = extractPhotoState(responseBody)
                        if (state == "done") { // Nuotrauka paruošta atsisiųsti
                            val fileUrl = extractFileUrl(responseBody)
                            if (fileUrl != null) {
                                val successMessage = "Photo ready for download. File URL: $fileUrl"
                                addRequestStatus(successMessage)
                                // Hands the run to the download stage. The return below skips this
                                // stage's endRun.
                                downloadAndSendPhoto(fileUrl, pointId) // Atsisiųsti ir pasiųsti nuotrauką
                                return@launch
                            } else {
                                val errorMessage = "Failed to extract download URL. Response Body: $responseBody"
                                addRequestStatus(errorMessage)
                            }
                            break // Nutraukiame tikslų ciklą
                        } else if (state == "inProgress") { // Nuotrauka vis dar apdorojama
                            // delay suspends without holding the thread. Polls therefore come
                            // about every two seconds plus request time, with no cap on their
                            // number.
                            delay(2000) // Nedidelė pauzė prieš tikrinant iš naujo
                        } else {
                            val errorMessage = "Unexpected state: $state. Response Body: $responseBody"
                            addRequestStatus(errorMessage)
                            break // Nutraukiame, jei būsena neatitinka lūkesčių
                        }
                    } else {
                        val errorMessage = "Failed to check photo status. Response code: ${response.code}. Body: $responseBody"
                        addRequestStatus(errorMessage)
                        break
                    }
                }
            } catch (e: Exception) {
                val errorMessage = "Error checking photo status: ${e.message}"
                addRequestStatus(errorMessage)
            }
            // Reached after any break or exception. Only the hand-off at "done" skips it.
            endRun()
        }
    }


    private fun extractPhotoId(responseBody: String?): String? {
        // Logika, kaip išgauti nuotraukos ID iš atsakymo
        val idRegex = """"id":"([^"]+)"""".toRegex()
        // Finds the first "id":"..." match anywhere in the text. It works only with no spaces
        // around the colon. A null body is searched as an empty string and gives null.
        return idRegex.find(responseBody ?: "")?.groupValues?.get(1)
    }

    private fun extractPhotoState(responseBody: String?): String? {
        // Logika, kaip išgauti nuotraukos būseną iš atsakymo
        val stateRegex = """"state":"([^"]+)"""".toRegex()
        // Same matching rules as extractPhotoId. A null result is neither "done" nor "inProgress",
        // so the caller treats it as an unexpected state.
        return stateRegex.find(responseBody ?: "")?.groupValues?.get(1)
    }

    private fun extractFileUrl(responseBody: String?): String? {
        // Logika, kaip išgauti nuotraukos parsisiuntimo URL iš atsakymo
        val fileUrlRegex = """"fileUrl":"(http[^"]+)"""".toRegex()
        // The captured value must start with http. Any other fileUrl form gives null, and the
        // caller reports a failed extraction.
        return fileUrlRegex.find(responseBody ?: "")?.groupValues?.get(1)
    }

    /**
     * Synchronized on the service instance, so coroutines on different IO threads cannot
     * interleave this read-modify-write and lose each other's lines.
     */
    @Synchronized
    private fun addRequestStatus(status: String) {
        val prefs = applicationContext.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
        // The store is a string set, so a message equal to one already stored adds no new entry.
        // The list copy follows the set's iteration order.
        val currentStatuses = prefs.getStringSet("requestStatuses", setOf())?.toMutableList() ?: mutableListOf()
        currentStatuses.add(status)

        // Apribojama įrašų skaičių
        if (currentStatuses.size > 10) {
            // Keeps at most 10 entries. Adding an 11th removes the list's first element before the
            // save.
            currentStatuses.removeAt(0)
        }

        // Atnaujina SharedPreferences
        prefs.edit().putStringSet("requestStatuses", currentStatuses.toSet()).apply()
    }


    // 3. Nuotraukos atsisiuntimas ir siuntimas
    private fun downloadAndSendPhoto(url: String, pointId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            // Null until the first 401. After that, each pass signs the request with this
            // challenge.
            var authHeader: String? = null
            // Set only after a successful download and hand-off. It decides below whether this
            // stage ends the run.
            var isDownloaded = false

            while (!isDownloaded) { // Ciklas bandymams
                try {
                    // Sukuriama užklausa
                    val requestBuilder = Request.Builder().url(url)

                    // Pridedama autentifikacijos antraštė, jei reikia
                    if (authHeader != null) {
                        // The Digest uri field and HA2 get the full download URL exactly as
                        // received.
                        val digestHeader = generateDigestHeader(authHeader, "GET", url)
                        requestBuilder.header("Authorization", digestHeader)
                    }

                    val request = requestBuilder.build()
                    val response = client.newCall(request).execute()

                    // A 401 to the signed request means the credentials were refused, and it ends the
                    // loop below like any other error code.
                    if (response.code == 401 && authHeader == null) { // Autentifikacija reikalinga
                        // Taken only while unsigned (authHeader == null). A challenge present here
                        // lets the loop run once more, signed.
                        authHeader = response.header("WWW-Authenticate")
                        if (authHeader == null) {
                            val errorMessage = "Nepavyko gauti autorizacijos antraštės nuotraukos atsisiuntimui. Atsakymas: ${response.body?.string()}"
                            addRequestStatus(errorMessage)
                            showToast(errorMessage)
                            break
                        }
                        // The unsigned reply is closed before the retry so its connection can be
                        // reused.
                        response.close()
                    } else if (response.isSuccessful) { // Sėkmingas atsakymas
                        // Fixed name in the cache dir, so each download overwrites the previous
                        // one.
                        val originalFile = File(applicationContext.cacheDir, "photo_original.jpg")
                        // bytes() loads the whole image into memory before writing it.
                        FileOutputStream(originalFile).use { output -> // Atidaro išvesties srautą
                            output.write(response.body?.bytes()) // Rašo duomenis į failą
                        }

                        val successMessage = "Nuotrauka sėkmingai atsisiųsta: ${originalFile.absolutePath}"
                        addRequestStatus(successMessage)
                        showToast(successMessage)
                        // compressImage never throws. On any failure it returns the original file,
                        // so the upload still goes ahead.
                        val compressedFile = compressImage(originalFile)
                        // sendPhotoToServer launches its own coroutine and ends the run in its
                        // finally block.
                        sendPhotoToServer(compressedFile, pointId)
                        // Set after the hand-off, so the loop exits and the check below does not
                        // end the run a second time.
                        isDownloaded = true
                    } else {
                        response.close()
                        val errorMessage = "Nepavyko atsisiųsti nuotraukos. Atsakymo kodas: ${response.code}"
                        addRequestStatus(errorMessage)
                        showToast(errorMessage)
                        break
                    }
                } catch (e: Exception) { // Gaudomi kiti išimčių tipai
                    val errorMessage = "Klaida atsisiunčiant nuotrauką: ${e.message}"
                    addRequestStatus(errorMessage)
                    showToast(errorMessage)
                    break
                }
            }
            // Ends the run only when this stage stopped on an error. After a hand-off, the upload
            // stage ends it.
            if (!isDownloaded) endRun()
        }
    }


    /**
     * Returns the re-encoded file, or the original if decoding or writing fails.
     */
    private fun compressImage(originalFile: File): File { // Sukuriamas ir grąžinamas suspaustas failas
        try {
            val options = BitmapFactory.Options()
            // A sample size of 1 decodes at full resolution, so only the JPEG quality changes, not
            // the pixel size.
            options.inSampleSize = 1 // nekeičiam dydžio
            // decodeFile returns null for unreadable data. Assigning null to the non-null Bitmap
            // throws, and the catch returns the original file.
            val bitmap: Bitmap = BitmapFactory.decodeFile(originalFile.absolutePath, options)

            // Prie failo kuriama nauja nuotrauka
            val compressedFile = File(applicationContext.cacheDir, "photo_compressed.jpg")

            FileOutputStream(compressedFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out)
                out.flush()
            }
            Log.d("UPLOAD_TEST", "Suspausta nuotrauka: ${compressedFile.absolutePath}, dydis: ${compressedFile.length()} baitai")
            return compressedFile
        } catch (e: Exception) {
            Log.e("UPLOAD_TEST", "Klaida suspaudžiant nuotrauką: ${e.message}")
            return originalFile
        }
    }

    private fun sendPhotoToServer(file: File, pointId: String) {
        CoroutineScope(Dispatchers.IO).launch { // Naudojama CoroutineScope Dispatchers.IO
            try {
                // This return is inside try, so the finally below still calls endRun.
                if (!file.exists() || file.length() == 0L) { // Patikrinama, ar failas tinkamas
                    val errorMessage = "Failas neegzistuoja arba yra tuščias."
                    addRequestStatus(errorMessage)
                    showToast(errorMessage)
                    return@launch
                }

                // Uses the built-in default when no upload URL is stored. Because the default is
                // non-null, the !! cannot fail here.
                val url = prefs.getString("upload_url", "https://photos.example/photo360/upload")!!
                addRequestStatus("Ruošiamasi siųsti nuotrauką: ${file.absolutePath}")
                addRequestStatus("Siunčiamo failo dydis: ${file.length()} baitai.")

                // Multipart body
                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM) // Nustatomas multipart tipas
                    .addFormDataPart("point_id", pointId) // Pridedamas point_id
                    .addFormDataPart(
                        "photo",
                        "photo.jpg",
                        file.asRequestBody("image/jpeg".toMediaType())
                    ) // Pridedamas failas
                    .build()

                val request = Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build()

                addRequestStatus("Užklausa sukurta. Siunčiama į serverį...")

                // Runs with no Digest handling. A 401 is reported like any other error code.
                val response = client.newCall(request).execute() // Vykdoma užklausa
                if (response.isSuccessful) {
                    // Closed on success because the body is not read. On failure, string() reads
                    // the body and closes it.
                    response.close()
                    val successMessage = "Nuotrauka sėkmingai įkelta. Taško ID: $pointId"
                    addRequestStatus(successMessage)
                    showToast(successMessage)
                } else {
                    val responseBody = response.body?.string()
                    val errorMessage = """
                    Nepavyko įkelti nuotraukos.
                    Atsakymo kodas: ${response.code}
                    Atsakymas: $responseBody
                """.trimIndent()
                    addRequestStatus(errorMessage)
                    showToast(errorMessage)
                }
            } catch (e: Exception) {
                val errorMessage = "Klaida siunčiant nuotrauką: ${e.message}"
                addRequestStatus(errorMessage)
                showToast(errorMessage)
            } finally {
                // finally makes this the single endRun for the whole run, whether the upload
                // succeeds, fails, throws, or returns early for an empty file.
                endRun()
            }
        }
    }

    // Generuojama Digest antraštė
    private fun generateDigestHeader(wwwAuthenticate: String, method: String, uri: String): String {
        // Gaunami prisijungimo duomenys
        val prefs = applicationContext.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
        // A missing key and a stored empty value both give an empty string, which the blank check
        // rejects.
        val userCode = prefs.getString("username", "") ?: ""
        val passCode = prefs.getString("password", "") ?: ""

        // Patikrinimas, ar duomenys įvesti
        if (userCode.isBlank() || passCode.isBlank()) {
            Log.e("DigestAuth", "Prisijungimo duomenys neįvesti. Patikrinkite nustatymus.")
            // Thrown to the calling stage, whose catch records the message and ends or stops that
            // stage.
            throw IllegalStateException("Prisijungimo duomenys neįvesti")
        }

        // Nukerpami tik skaičiai
        val digits = userCode.filter { it.isDigit() }

        // Sudarom Username ir Password
        val username = "THETA$userCode$passCode"
        // Example: userCode "XY12" and passCode "ab" give username "THETAXY12ab" and password
        // "12ab".
        val password = "$digits$passCode"

        // Nuimam reikalingas reikšmes iš WWW-Authenticate
        val realm = extractDigestValue(wwwAuthenticate, "realm")
        val nonce = extractDigestValue(wwwAuthenticate, "nonce")
        val opaque = extractDigestValue(wwwAuthenticate, "opaque")
        // A field missing from the challenge becomes an empty string and is still placed in the
        // hash and the header.
        val qop = extractDigestValue(wwwAuthenticate, "qop")

        // Sukuriam HA1 ir HA2 (MD5)
        val ha1 = md5("$username:$realm:$password")
        // HA2 covers only the method and the uri, so the body does not enter the hash.
        val ha2 = md5("$method:$uri")

        // Generuojam nc ir cnonce
        val nc = "00000001"
        // 16 random bytes as 32 lowercase hex chars, new on every call. nc stays 00000001, so the
        // per-call cnonce is what makes each response differ.
        val cnonce = Random.nextBytes(16).joinToString("") { "%02x".format(it) }

        // Galutinis response
        val response = md5("$ha1:$nonce:$nc:$cnonce:$qop:$ha2")

        // Sugeneruojam Authorization Header
        return """Digest username="$username", realm="$realm", nonce="$nonce", uri="$uri", response="$response", opaque="$opaque", qop=$qop, nc=$nc, cnonce="$cnonce""""
    }

    private fun extractDigestValue(header: String, key: String): String {
        // The key is inserted into the pattern unescaped, which matches literally for plain letter
        // keys. find takes the first key="value" pair with a non-empty quoted value.
        val regex = """$key="([^"]+)"""".toRegex()
        return regex.find(header)?.groupValues?.get(1) ?: ""
    }

    private fun md5(data: String): String {
        val md = MessageDigest.getInstance("MD5")
        // The text is encoded as UTF-8. Each digest byte becomes two lowercase hex digits, with
        // negative bytes wrapped, so -1 gives "ff". The result is always 32 characters.
        return md.digest(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun showToast(message: String) { // Rodomas laikinas pranešimas
        // Toasts are shown from the main thread because callers run on IO threads.
        CoroutineScope(Dispatchers.Main).launch { // Naudojama CoroutineScope su Dispatchers.Main pagrindiniame sriege.
            Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
        }
    }
}

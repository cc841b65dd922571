/*
 * Android activity that registers this device's push token with a server using a temporary code,
 * scans a subnet for hosts with port 80 open, and sends a picture command to a chosen address
 * using HTTP digest authentication. Screen and scan state live in Compose mutable states, while
 * settings, the chosen camera and the accepted code live in the "CameraPrefs" shared preferences,
 * which every method reopens by name. Network work runs on IO coroutines, and their callbacks are
 * invoked on those background threads. CameraFinderScreen must compose before removeDevice is
 * called, because only that composition assigns the two lateinit fields removeDevice reads.
 */
package com.example.ricohthetacontroller

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.ricohthetacontroller.ui.theme.RicohThetaControllerTheme
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import kotlin.random.Random

class MainActivity : ComponentActivity() {
    /**
     * One client is reused by the token upload, the info check and the digest request, so they
     * share its connection pool.
     */
    internal val client = OkHttpClient()
    // The finder screen's found list and remembered camera, which removeDevice changes.
    private lateinit var foundDevices: MutableState<List<Pair<String, String>>>
    /**
     * Both fields are lateinit, so reading them before CameraFinderScreen has composed throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rememberedCamera: MutableState<Pair<String, String>?>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The subscription completes asynchronously, and its result is only logged: the UI is set
        // up whether it succeeds or not.
        FirebaseMessaging.getInstance().subscribeToTopic("camera_commands")
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("FCM", "Sėkmingai prisijungta prie temos 'camera_commands'")
                } else {
                    Log.e("FCM", "Nepavyko prisijungti prie temos 'camera_commands'")
                }
            }
        setContent {
            RicohThetaControllerTheme {
                MainScreen()
            }
        }
    }

    @Composable
    fun MainScreen() {
        // Išsaugome aktyvų ekraną naudodami rememberSaveable
        var currentScreen by rememberSaveable { mutableStateOf("main") }

        // Only "main" and "settings" render anything, and any other value shows an empty screen;
        // rememberSaveable keeps the choice across configuration changes.
        when (currentScreen) {
            "main" -> CameraFinderScreen(onNavigateToSettings = { currentScreen = "settings" })
            "settings" -> CameraSettingsScreen(onNavigateBack = { currentScreen = "main" })
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun CameraFinderScreen(onNavigateToSettings: () -> Unit) {
        val scanning = rememberSaveable { mutableStateOf(false) }
        val scannedIPs = rememberSaveable { mutableStateOf(listOf<String>()) }
        // Each recomposition assigns the same remembered state object again, so the field always
        // points at the state this screen is drawing.
        foundDevices = rememberSaveable { mutableStateOf(listOf<Pair<String, String>>()) }
        rememberedCamera = rememberSaveable { mutableStateOf<Pair<String, String>?>(null) }
        val status = rememberSaveable { mutableStateOf("") }
        val isScanningActive = rememberSaveable { mutableStateOf(false) }
        val stopScanning = rememberSaveable{ mutableStateOf(false) }
        val context = LocalContext.current
        val fcmToken = rememberSaveable { mutableStateOf<String?>(null) }
        val errorMessage = rememberSaveable { mutableStateOf<String?>(null) }
        val isLoading = rememberSaveable { mutableStateOf(false) }
        val inputCode = rememberSaveable { mutableStateOf("") }
        val isCodeValidated = rememberSaveable { mutableStateOf(false) }
        // Plain remember, unlike its neighbours, so this message is dropped on a configuration
        // change.
        val successMessage = remember { mutableStateOf<String?>(null) }
        val prefs = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
        // Read again on every recomposition; a null set becomes an empty list.
        val requestStatuses = prefs.getStringSet("requestStatuses", emptySet())?.toList() ?: emptyList<String>()

        // Gauname FCM tokeną
        LaunchedEffect(Unit) {
            isLoading.value = true
            // isLoading is raised before the call so the UI shows loading from the first frame;
            // keyed on Unit, so this runs once per entry into composition.
            requestFcmToken(fcmToken, errorMessage, isLoading)
        }

        // Uždėkite tik vieną kartą paleiskite
        LaunchedEffect(Unit) {
            // Also keyed on Unit, so the saved camera is loaded once per entry, not on every
            // recomposition.
            loadSavedCamera(prefs, rememberedCamera)
        }

        val scrollState = rememberScrollState()

        // Vienkartinis skenavimo paleidimas
        LaunchedEffect(scanning.value) {
            if (scanning.value && !isScanningActive.value) {
                isScanningActive.value = true
                status.value = "Skenuojamas IP adresų diapazonas..."
                // Cleared before the scan, so a stop request left from an earlier scan does not
                // end this one at its first host.
                stopScanning.value = false

                // scanNetwork returns at once and runs in its own scope, so leaving this screen
                // does not cancel the scan; the stored subnet is the first three octets, with the
                // host number appended later.
                scanNetwork(
                    subnet = prefs.getString("scan_subnet", "192.168.43")!!,
                    stopScanning = ScanStopCheck(stopScanning),
                    onUpdate = ScannedIpAppender(scannedIPs),
                    onDeviceFound = VerifyIpLambda(this@MainActivity, foundDevices),
                    onComplete = ScanFinishLambda(stopScanning, foundDevices, status, scanning, isScanningActive)
                )
            }
        }

        // CameraFinderScreenContent receives all the state, and its result is invoked with the
        // Scaffold's innerPadding.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = { TopAppBar(title = { Text("RICOH THETA valdiklis") }) }
        ) { innerPadding ->
            CameraFinderScreenContent(
                scrollState, inputCode, onNavigateToSettings, isCodeValidated, successMessage, isLoading,
                context, fcmToken, this@MainActivity, errorMessage, status, rememberedCamera, foundDevices,
                prefs, scannedIPs, stopScanning, scanning, requestStatuses
            )(innerPadding)
        }
    }

    @Composable
    fun CameraSettingsScreen(onNavigateBack: () -> Unit) {
        // Naudokite LocalContext, kad gautumėte kontekstą (pvz., Context)
        val context = LocalContext.current
        val prefs = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)

        // Naudokite rememberSaveable, kad būsena būtų išsaugota net po sukimo
        var username by rememberSaveable { mutableStateOf(prefs.getString("username", "") ?: "") }
        var password by rememberSaveable { mutableStateOf(prefs.getString("password", "") ?: "") }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(32.dp))
            Text("Įveskite RICOH THETA kameros serijos numerius:")
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = { Text("Vartotojo kodas") },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Slaptažodžio kodas") },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(16.dp))
            // apply() writes in the background, and these keys are what generateDigestHeader reads
            // when building credentials.
            Button(onClick = {
                prefs.edit().putString("username", username).putString("password", password).apply()
                Toast.makeText(context, "Nustatymai išsaugoti", Toast.LENGTH_SHORT).show()
            }) {
                Text("Išsaugoti")
            }
            Spacer(modifier = Modifier.height(16.dp))
            Button(onClick = onNavigateBack) {
                Text("Atgal")
            }
        }
    }

    internal fun sendTokenToServer(
        token: String,
        inputCode: String,
        context: Context,
        onResult: (Boolean, String) -> Unit
    ) {
        val prefs = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
        // The stored server_url, or a default base when the key is absent, has the registration
        // path appended to it.
        val url = prefs.getString("server_url", "https://server.example") + "/api/registerToken"
        val jsonPayload = JSONObject()
            .put("token", token)
            .put("code", inputCode)
            .toString()

        // Pakeiskite kontekstą, kad būtų naudojamas IO diapazonas
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder()
                    .url(url)
                    .post(jsonPayload.toRequestBody("application/json".toMediaType()))
                    .build()
                // use() closes the response; success means a 2xx code, and the body text, or ""
                // when there is none, is passed on.
                client.newCall(request).execute().use { response ->
                    onResult(response.isSuccessful, response.body?.string() ?: "")
                }
            } catch (e: Exception) {
                onResult(false, e.message ?: "")
            }
        }
    }

    /**
     * Refuses a blank code and a missing token through onError, sending nothing. Otherwise the
     * portal's acceptance keeps the code as ACTIVE_CODE and calls onSuccess; a refusal or failure
     * calls onError with the portal's answer or the exception's message. Callbacks run on IO.
     */
    fun validateCode(
        context: Context,
        code: String,
        fcmToken: String?,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // return onError(...) returns onError's Unit, so each guard ends the method without
        // contacting the server.
        if (code.isBlank()) return onError("Įveskite laikiną kodą!")
        if (fcmToken == null) return onError("Token not ready!")
        sendTokenToServer(fcmToken, code, context) { success, message ->
            if (success) {
                context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
                    .edit().putString("ACTIVE_CODE", code).apply()
                onSuccess()
            } else {
                onError(message)
            }
        }
    }

    /**
     * Drops the camera from the found list; when it is the saved camera, its keys and the
     * remembered camera are cleared too, so neither a restart nor a push command uses it.
     */
    fun removeDevice(context: Context, ip: String) {
        foundDevices.value = foundDevices.value.filter { it.first != ip }
        val prefs = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
        if (prefs.getString("camera_ip", null) == ip) {
            prefs.edit().remove("camera_ip").remove("camera_name").apply()
            rememberedCamera.value = null
        }
        // A Toast is shown, so this must be called on the main thread.
        Toast.makeText(context, "Įrenginys pašalintas: $ip", Toast.LENGTH_SHORT).show()
    }

    private fun scanNetwork(
        subnet: String,
        stopScanning: () -> Boolean,
        onUpdate: (String) -> Unit,
        onDeviceFound: (String) -> Unit,
        onComplete: () -> Unit
    ) {
        // Hosts 1 to 254 are probed one at a time; if every probe waits its full 200 ms timeout, a
        // scan takes about 254 × 0.2 = 50.8 s.
        CoroutineScope(Dispatchers.IO).launch {
            for (i in 1..254) {
                // The stop check runs before each host, so a stop takes effect within one probe,
                // and onComplete still runs after a stop.
                if (stopScanning()) break
                val ip = "$subnet.$i"
                onUpdate(ip)
                // Each host that accepts a connection is reported, and onDeviceFound decides
                // whether it is a camera.
                if (isDeviceReachable(ip)) {
                    onDeviceFound(ip)
                }
            }
            onComplete()
        }
    }

    private fun isDeviceReachable(ip: String): Boolean {
        return try {
            val socket = Socket()
            // A literal IP is parsed by getByName without a DNS lookup; a refused connection, a
            // timeout or any other exception counts as unreachable.
            socket.connect(InetSocketAddress(InetAddress.getByName(ip), 80), 200)
            socket.close()
            true
        } catch (e: Exception) {
            false
        }
    }

    internal fun verifyRicohCamera(ip: String, onResult: (Boolean, String) -> Unit) {
        // Pakeiskite kontekstą, kad būtų naudojamas IO diapazonas
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder().url("http://$ip/osc/info").build()
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string()
                    // All three must hold: a 2xx code, a body, and the marker text anywhere in it,
                    // ignoring case. A body that passes but is not JSON makes JSONObject throw,
                    // and the catch then reports false.
                    if (response.isSuccessful && body != null && body.contains("RICOH", ignoreCase = true)) {
                        // optString gives "" when the body has no "model" key.
                        onResult(true, JSONObject(body).optString("model"))
                    } else {
                        onResult(false, "")
                    }
                }
            } catch (e: Exception) {
                onResult(false, "")
            }
        }
    }

    internal fun sendDigestAuthRequest(ip: String, onResult: (String) -> Unit) {
        // Pakeiskite kontekstą, kad būtų naudojamas IO diapazonas
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val uri = "/osc/commands/execute"
                val url = "http://$ip$uri"
                val body = JSONObject().put("name", "camera.takePicture").toString()
                val mediaType = "application/json".toMediaType()

                // Pirma užklausa be autentifikacijos, kad gautume WWW-Authenticate
                val firstRequest = Request.Builder().url(url).post(body.toRequestBody(mediaType)).build()
                val wwwAuthenticate = client.newCall(firstRequest).execute().use { response ->
                    if (response.code == 401) response.header("WWW-Authenticate") else null
                }
                if (wwwAuthenticate == null) {
                    onResult("")
                    return@launch
                }

                // This throws IllegalStateException when credentials are blank, and the catch
                // below passes its message to onResult.
                val authHeader = generateDigestHeader(wwwAuthenticate, "POST", uri)
                // The body is built again because the second request is a separate call with the
                // Authorization header added.
                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", authHeader)
                    .post(body.toRequestBody(mediaType))
                    .build()
                client.newCall(request).execute().use { response ->
                    onResult(response.body?.string() ?: "")
                }
            } catch (e: Exception) {
                onResult(e.message ?: "")
            }
        }
    }


    private fun generateDigestHeader(wwwAuthenticate: String, method: String, uri: String): String {
        // Gauti Username ir Password naudojant jau pateiktą kodą
        val prefs = applicationContext.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
        val userCode = prefs.getString("username", "") ?: ""
        val passCode = prefs.getString("password", "") ?: ""

        // Patikrinti, ar duomenys suteikti
        if (userCode.isBlank() || passCode.isBlank()) {
            Log.e("DigestAuth", "Prisijungimo duomenys neįvesti. Patikrinkite nustatymus.")
            throw IllegalStateException("Prisijungimo duomenys neįvesti")
        }

        // Padaryti Password tik iš skaitmenų
        val userCodeDigits = userCode.filter { it.isDigit() }
        val username = "THETA$userCode$passCode"
        val password = "$userCodeDigits$passCode"

        // Ištraukti parametrus iš WWW-Authenticate
        val realm = extractDigestValue(wwwAuthenticate, "realm")
        val nonce = extractDigestValue(wwwAuthenticate, "nonce")
        val opaque = extractDigestValue(wwwAuthenticate, "opaque")
        val qop = extractDigestValue(wwwAuthenticate, "qop")

        // Skaičiuoti HA1 ir HA2
        val ha1 = md5("$username:$realm:$password")
        val ha2 = md5("$method:$uri")

        // Generuoti NC ir cnonce
        val nc = "00000001"
        val cnonce = Random.nextBytes(16).joinToString("") { "%02x".format(it) }

        // Skaičiuoti response
        val response = md5("$ha1:$nonce:$nc:$cnonce:$qop:$ha2")

        // Sudaryti Authorization Header
        return """Digest username="$username", realm="$realm", nonce="$nonce", uri="$uri", response="$response", opaque="$opaque", qop=$qop, nc=$nc, cnonce="$cnonce""""
    }

    private fun extractDigestValue(header: String, key: String): String {
        // The key is inserted into the pattern unescaped, and the value stops at the next quote;
        // find returns the first match in the header.
        val regex = Regex("""$key="([^"]+)"""")
        val matchResult = regex.find(header)
        return matchResult?.groupValues?.get(1) ?: ""
    }

    private fun md5(data: String): String {
        val md = MessageDigest.getInstance("MD5")
        // toByteArray uses UTF-8, and %02x on a Byte prints negative bytes as two unsigned hex
        // digits, so the result is always 32 lowercase characters.
        return md.digest(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    internal fun copyToClipboard(context: Context, text: String) {
        // CLIPBOARD_SERVICE is the Context constant, and a Toast follows, so this must run on the
        // main thread.
        val clipboard = context.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Error Message", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, "Klaidos pranešimas nukopijuotas", Toast.LENGTH_SHORT).show()
    }
}

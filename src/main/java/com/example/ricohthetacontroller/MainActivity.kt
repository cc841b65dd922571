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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Subscribes on every launch. The result is only logged and does not block the UI.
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

        // Any route other than "main" or "settings" shows nothing.
        when (currentScreen) {
            "main" -> CameraFinderScreen(onNavigateToSettings = { currentScreen = "settings" })
            "settings" -> CameraSettingsScreen(onNavigateBack = { currentScreen = "main" })
        }
    }



    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun CameraFinderScreen(onNavigateToSettings: () -> Unit) {
        var scanning by rememberSaveable { mutableStateOf(false) }
        var scannedIPs by rememberSaveable { mutableStateOf(listOf<String>()) }
        var foundDevices by rememberSaveable { mutableStateOf(listOf<Pair<String, String>>()) }
        var rememberedCamera by rememberSaveable { mutableStateOf<Pair<String, String>?>(null) }
        var status by rememberSaveable { mutableStateOf("") }
        var isScanningActive by rememberSaveable { mutableStateOf(false) }
        var stopScanning by rememberSaveable{ mutableStateOf(false) }
        val context = LocalContext.current
        var fcmToken by rememberSaveable { mutableStateOf("") }
        var errorMessage by rememberSaveable { mutableStateOf("") }
        var isLoading by rememberSaveable { mutableStateOf(false) }
        var inputCode by rememberSaveable { mutableStateOf("") }
        var isCodeValidated by rememberSaveable { mutableStateOf(false) }
        // Held with remember, not rememberSaveable. It is lost when the activity is recreated,
        // while isCodeValidated is kept.
        var successMessage by remember { mutableStateOf<String?>(null) }
        val prefs = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
        // Read again on every recomposition. A set keeps no order and merges duplicate entries.
        val requestStatuses = prefs.getStringSet("requestStatuses", emptySet())?.toList() ?: emptyList<String>()

        // Gauname FCM tokeną
        LaunchedEffect(Unit) {
            isLoading = true
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    fcmToken = task.result ?: ""
                } else {
                    errorMessage = task.exception?.message ?: ""
                }
                isLoading = false
            }
        }

        // Uždėkite tik vieną kartą paleiskite
        LaunchedEffect(Unit) {
            val savedIp = prefs.getString("cameraIp", null)
            val savedModel = prefs.getString("cameraModel", null)
            // The saved camera is shown only when both the IP and the model were stored.
            if (savedIp != null && savedModel != null) {
                rememberedCamera = savedIp to savedModel
            }
        }

        val scrollState = rememberScrollState()

        // Vienkartinis skenavimo paleidimas
        LaunchedEffect(scanning) {
            // isScanningActive keeps a second scan from starting while one is still running.
            if (scanning && !isScanningActive) {
                isScanningActive = true
                status = "Skenuojamas IP adresų diapazonas..."
                // Clears a stop request left over from the previous scan, so the new scan does not
                // end at once.
                stopScanning = false

                // The stopScanning lambda reads the state on every call, so a button press during
                // the scan is seen.
                scanNetwork(
                    subnet = "192.168.43",
                    stopScanning = { stopScanning },
                    onUpdate = { ip -> scannedIPs = scannedIPs + ip },
                    onDeviceFound = { ip ->
                        verifyRicohCamera(ip) { isRicoh, model ->
                            if (isRicoh) {
                                foundDevices = foundDevices + (ip to (model ?: ""))
                            }
                        }
                    },
                    onComplete = {
                        status = when {
                            // A stop is checked first, so a stopped scan reports as stopped even
                            // when cameras were found.
                            stopScanning -> "Skenavimas sustabdytas"
                            foundDevices.isEmpty() -> "Kamerų nerasta"
                            else -> "Rasta kamerų: ${foundDevices.size}"
                        }
                        scanning = false
                        isScanningActive = false
                    }
                )
            }
        }

        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = { TopAppBar(title = { Text("RICOH THETA valdiklis") }) }
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(16.dp)
                    .verticalScroll(scrollState),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Kodo įvedimas ir FCM tokeno registracija serveryje
                if (!isCodeValidated) {
                    OutlinedTextField(
                        value = inputCode,
                        onValueChange = { inputCode = it },
                        label = { Text("Įveskite kodą") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Enabled only after an FCM token has arrived and no request is pending.
                    Button(
                        onClick = {
                            isLoading = true
                            sendTokenToServer(fcmToken, inputCode, context) { success, message ->
                                isLoading = false
                                if (success) {
                                    isCodeValidated = true
                                    successMessage = message
                                    errorMessage = ""
                                } else {
                                    errorMessage = message ?: ""
                                }
                            }
                        },
                        enabled = !isLoading && fcmToken.isNotEmpty()
                    ) {
                        Text("Patvirtinti")
                    }
                }
                successMessage?.let { Text(it) }
                if (errorMessage.isNotEmpty()) {
                    // Paspaudus klaidos tekstą, jis nukopijuojamas
                    Text(
                        errorMessage,
                        modifier = Modifier.clickable { copyToClipboard(context, errorMessage) }
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                Button(onClick = onNavigateToSettings) {
                    Text("Nustatymai")
                }
                Spacer(modifier = Modifier.height(16.dp))
                Button(onClick = {
                    if (scanning) {
                        // Only sets the flag. scanning turns false in onComplete once the loop
                        // exits.
                        stopScanning = true
                    } else {
                        // Clears the results before starting, so each scan shows only its own
                        // findings.
                        scannedIPs = emptyList()
                        foundDevices = emptyList()
                        scanning = true
                    }
                }) {
                    Text(if (scanning) "Stabdyti skenavimą" else "Skenuoti tinklą")
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text(status)
                scannedIPs.lastOrNull()?.let { Text("Tikrinamas: $it") }
                rememberedCamera?.let { (ip, model) ->
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("Įsiminta kamera: $model ($ip)")
                    Button(onClick = { sendDigestAuthRequest(ip) { result -> status = result } }) {
                        Text("Siųsti užklausą")
                    }
                }
                foundDevices.forEach { (ip, model) ->
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("$model ($ip)")
                    Button(onClick = {
                        prefs.edit().putString("cameraIp", ip).putString("cameraModel", model).apply()
                        rememberedCamera = ip to model
                    }) {
                        Text("Įsiminti")
                    }
                }
                requestStatuses.forEach { Text(it) }
            }
        }
    }

    @Composable
    fun CameraSettingsScreen(onNavigateBack: () -> Unit) {
        // Naudokite LocalContext, kad gautumėte kontekstą (pvz., Context)
        val context = LocalContext.current
        val prefs = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)

        // Naudokite rememberSaveable, kad būsena būtų išsaugota net po sukimo
        var username by rememberSaveable { mutableStateOf(prefs.getString("username", "") ?: "") }
        // The fields start from the stored values. rememberSaveable keeps edits that are not yet
        // saved across rotation.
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

    /**
     * Posts the token and code as JSON. A non-2xx status reports false with the response body as
     * the message. onResult runs on an IO thread.
     */
    private fun sendTokenToServer(
        token: String,
        inputCode: String,
        context: Context,
        onResult: (Boolean, String?) -> Unit
    ) {
        val url = "https://server.example/api/registerToken"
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
                client.newCall(request).execute().use { response ->
                    onResult(response.isSuccessful, response.body?.string())
                }
            } catch (e: Exception) {
                // Network and I/O failures are reported as false with the exception message.
                onResult(false, e.message)
            }
        }
    }

    /**
     * Probes .1 through .254 one address at a time, skipping .0 and .255. Each probe can wait up
     * to 200 ms, so a full pass takes about 51 s at most.
     */
    private fun scanNetwork(
        subnet: String,
        stopScanning: () -> Boolean,
        onUpdate: (String) -> Unit,
        onDeviceFound: (String) -> Unit,
        onComplete: () -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            for (i in 1..254) {
                // The flag is read before each address, so a stop takes effect after the current
                // probe finishes.
                if (stopScanning()) break
                val ip = "$subnet.$i"
                onUpdate(ip)
                if (isDeviceReachable(ip)) {
                    // Verification runs in its own coroutine, so this loop does not wait for it.
                    onDeviceFound(ip)
                }
            }
            // This runs whether the loop finished or was stopped.
            onComplete()
        }
    }

    /**
     * Counts an address as reachable only if a TCP connection to port 80 opens within 200 ms. Any
     * exception means false.
     */
    private fun isDeviceReachable(ip: String): Boolean {
        return try {
            val socket = Socket()
            socket.connect(InetSocketAddress(InetAddress.getByName(ip), 80), 200)
            socket.close()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * A match needs a successful response whose body contains "RICOH" in any case. A body that is
     * not JSON throws and is reported as false.
     */
    private fun verifyRicohCamera(ip: String, onResult: (Boolean, String?) -> Unit) {
        // Pakeiskite kontekstą, kad būtų naudojamas IO diapazonas
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder().url("http://$ip/osc/info").build()
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string()
                    if (response.isSuccessful && body != null && body.contains("RICOH", ignoreCase = true)) {
                        // optString returns "" when the body has no model field.
                        onResult(true, JSONObject(body).optString("model"))
                    } else {
                        onResult(false, null)
                    }
                }
            } catch (e: Exception) {
                onResult(false, null)
            }
        }
    }

    /**
     * Takes a picture in two round trips: an unauthenticated POST to get the challenge, then the
     * same POST with Authorization. onResult runs on an IO thread.
     */
    private fun sendDigestAuthRequest(ip: String, onResult: (String) -> Unit) {
        // Pakeiskite kontekstą, kad būtų naudojamas IO diapazonas
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val uri = "/osc/commands/execute"
                val url = "http://$ip$uri"
                val body = JSONObject().put("name", "camera.takePicture").toString()
                val mediaType = "application/json".toMediaType()

                // Pirma užklausa be autentifikacijos, kad gautume WWW-Authenticate
                val firstRequest = Request.Builder().url(url).post(body.toRequestBody(mediaType)).build()
                // Only a 401 yields a challenge. Any other status, or a 401 without the header,
                // gives null.
                val wwwAuthenticate = client.newCall(firstRequest).execute().use { response ->
                    if (response.code == 401) response.header("WWW-Authenticate") else null
                }
                if (wwwAuthenticate == null) {
                    // With no challenge the status is set to an empty string and no second request
                    // is sent.
                    onResult("")
                    return@launch
                }

                // The method and path passed here must match the request built below, or the hash
                // will not match.
                val authHeader = generateDigestHeader(wwwAuthenticate, "POST", uri)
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


    /**
     * Builds an RFC 2617 Digest header with qop from the camera's 401 challenge. Blank stored
     * codes throw IllegalStateException; sendDigestAuthRequest catches it and reports the message
     * as the result.
     */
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
        // The user name joins the fixed prefix with both codes unchanged. With userCode "AB12" and
        // passCode "34" it is "THETAAB1234".
        val username = "THETA$userCode$passCode"
        // Only the digits of userCode are kept for the password, so the same example gives "1234".
        // A userCode with no digits leaves just passCode.
        val password = "$userCodeDigits$passCode"

        // Ištraukti parametrus iš WWW-Authenticate
        val realm = extractDigestValue(wwwAuthenticate, "realm")
        // Each value falls back to "" when its key is missing or unquoted in the challenge. The
        // empty value is then hashed and sent as it is.
        val nonce = extractDigestValue(wwwAuthenticate, "nonce")
        val opaque = extractDigestValue(wwwAuthenticate, "opaque")
        val qop = extractDigestValue(wwwAuthenticate, "qop")

        // Skaičiuoti HA1 ir HA2
        val ha1 = md5("$username:$realm:$password")
        // HA2 uses only the path, so uri must be the same path the request was sent to.
        val ha2 = md5("$method:$uri")

        // Generuoti NC ir cnonce
        val nc = "00000001"
        // 16 random bytes give a 32-character hex cnonce. The response hash below combines HA1,
        // nonce, nc, cnonce, qop and HA2 in that order. In the header that follows, qop stays
        // unquoted while the other values are quoted.
        val cnonce = Random.nextBytes(16).joinToString("") { "%02x".format(it) }

        // Skaičiuoti response
        val response = md5("$ha1:$nonce:$nc:$cnonce:$qop:$ha2")

        // Sudaryti Authorization Header
        return """Digest username="$username", realm="$realm", nonce="$nonce", uri="$uri", response="$response", opaque="$opaque", qop=$qop, nc=$nc, cnonce="$cnonce""""
    }

    /**
     * Matches only quoted values (key="value") and returns the first match. Returns "" when there
     * is none.
     */
    private fun extractDigestValue(header: String, key: String): String {
        val regex = Regex("""$key="([^"]+)"""")
        val matchResult = regex.find(header)
        return matchResult?.groupValues?.get(1) ?: ""
    }

    private fun md5(data: String): String {
        val md = MessageDigest.getInstance("MD5")
        // Hashes the string's UTF-8 bytes. Each byte becomes two lowercase hex digits, so the
        // result is always 32 characters.
        return md.digest(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun copyToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Error Message", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, "Klaidos pranešimas nukopijuotas", Toast.LENGTH_SHORT).show()
    }
}

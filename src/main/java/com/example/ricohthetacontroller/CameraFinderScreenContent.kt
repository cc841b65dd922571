/*
 * Draws the camera-connection screen as one scrolling column, in this order: portal code entry, a
 * link to settings, LAN camera search and a check of pending requests. Each constructor parameter
 * is a state holder owned by the caller. Button handlers here write to those holders, and Compose
 * then redraws the affected parts. Validation, digest requests, device removal and clipboard
 * copies are handed to MainActivity. The status check builds its own HTTP POST with
 * activity.client and sends the result back through runOnUiThread.
 */
package com.example.ricohthetacontroller

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The MutableState parameters are the caller's own holders, not copies, so every write here
 * (isLoading, scanning, foundDevices and others) is seen by any other code holding the same
 * instance. requestStatuses is a plain List and is only read.
 */
internal class CameraFinderScreenContent(
    private val scrollState: ScrollState,
    private val inputCode: MutableState<String>,
    private val onNavigateToSettings: () -> Unit,
    private val isCodeValidated: MutableState<Boolean>,
    private val successMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val context: Context,
    private val fcmToken: MutableState<String?>,
    private val activity: MainActivity,
    private val errorMessage: MutableState<String?>,
    private val status: MutableState<String>,
    private val rememberedCamera: MutableState<Pair<String, String>?>,
    private val foundDevices: MutableState<List<Pair<String, String>>>,
    private val prefs: SharedPreferences,
    private val scannedIPs: MutableState<List<String>>,
    private val stopScanning: MutableState<Boolean>,
    private val scanning: MutableState<Boolean>,
    private val requestStatuses: List<String>
) {
    /**
     * Sections always appear in the same order. Only the top block switches between its two forms,
     * depending on isCodeValidated.
     */
    @Composable
    operator fun invoke(
        innerPadding: PaddingValues
    ) {
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "Kameros sujungimas su portal.example",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
                textAlign = TextAlign.Start
            )

            // Once isCodeValidated is true the input field and button are no longer drawn, so the
            // code cannot be sent again from this screen while that flag stays set.
            if (isCodeValidated.value) {
                Text(
                    text = successMessage.value ?: "Sėkmingai prisijungėte prie sistemos!",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "Dabar galite naudotis sistema!"
                )
            } else {
                Text(
                    text = "Įveskite portal.example gautą laikiną kodą. Jei įvedėte anksčiau, kartoti nebūtina:",
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = inputCode.value,
                    onValueChange = InputCodeChangeLambda(inputCode),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(text = "Kodas") }
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The spinner replaces the button while a validation is running, which stops a
                // second request from being started before the first one calls back.
                if (isLoading.value) {
                    CircularProgressIndicator()
                } else {
                    // The handler sets isLoading and clears the old error before calling
                    // validateCode. Both callbacks set isLoading back to false, so whichever one
                    // runs brings the button back. On success the message is stored explicitly
                    // rather than left to the fallback text.
                    Button(
                        onClick = {
                            isLoading.value = true
                            errorMessage.value = null
                            activity.validateCode(
                                context = context,
                                code = inputCode.value,
                                fcmToken = fcmToken.value,
                                onSuccess = {
                                    isCodeValidated.value = true
                                    successMessage.value = "Sėkmingai prisijungėte prie sistemos!"
                                    isLoading.value = false
                                },
                                onError = {
                                    errorMessage.value = it
                                    isLoading.value = false
                                }
                            )
                        },
                        enabled = !isLoading.value
                    ) {
                        Text(text = "Patvirtinti")
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                // The error text appears only while errorMessage is non-null. Each new press of
                // Patvirtinti clears it first.
                errorMessage.value?.let { error ->
                    // Paspaudus klaidos tekstą, jis nukopijuojamas
                    Text(
                        text = error,
                        modifier = Modifier.clickable { activity.copyToClipboard(context, error) },
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            Spacer(modifier = Modifier.height(15.dp))
            Text(
                text = "Kameros autentifikacijos duomenys",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
                textAlign = TextAlign.Start
            )
            Button(
                onClick = NavigateToSettingsAction(onNavigateToSettings),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(text = "Nustatymai")
            }

            Spacer(modifier = Modifier.height(30.dp))

            Text(
                text = "Kameros paieška",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 5.dp),
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontWeight = FontWeight.Bold
                ),
                textAlign = TextAlign.Start
            )
            Text(
                text = status.value,
                modifier = Modifier.padding(5.dp),
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(modifier = Modifier.height(8.dp))

            // The pair is read as (ip, serial), so the first element must be the IP.
            // SaveCameraAction and foundDevices follow the same order.
            rememberedCamera.value?.let { (ip, serial) ->
                Text(
                    text = "Įsiminta kamera: $serial (IP: $ip)",
                    modifier = Modifier.padding(10.dp),
                    style = MaterialTheme.typography.bodyLarge
                )
                // Only the IP is handed to DigestAuthAction; the serial is shown but not passed
                // on.
                Button(onClick = DigestAuthAction(activity, ip)) {
                    Text(text = "Siųsti užklausą")
                }
            }
            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "Rasti įrenginiai:",
                style = MaterialTheme.typography.bodyMedium
            )
            // Each found device gets its own row, in list order. The text takes the remaining
            // width through weight(1f), which keeps both buttons at the right edge.
            foundDevices.value.forEach { (ip, serial) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = "IP: $ip ($serial)",
                        modifier = Modifier.weight(1f)
                    )
                    // SaveCameraAction shows the camera at once and keeps it under the keys that
                    // loadSavedCamera and MyFirebaseMessagingService read.
                    Button(
                        onClick = SaveCameraAction(ip, serial, prefs, context, rememberedCamera)
                    ) {
                        Text(text = "Prisijungti")
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Removal is keyed by IP alone. It runs through the activity, and this code
                    // does not edit foundDevices.
                    Button(
                        onClick = {
                            activity.removeDevice(activity, ip)
                        }
                    ) {
                        Text(text = "Pašalinti")
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "Tikrinami IP adresai:",
                style = MaterialTheme.typography.bodyMedium
            )
            // Only the newest ten addresses are shown. For example, with 25 scanned IPs the
            // entries 16 to 25 appear; with fewer than ten, all of them do.
            scannedIPs.value.takeLast(10).forEach { ip ->
                Text(text = "IP: $ip")
            }
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The button does no network work itself. It empties both result lists, clears
                // stopScanning and sets scanning. Because it is disabled while scanning is true,
                // pressing it twice cannot reset a scan that is still running.
                Button(
                    onClick = {
                        scannedIPs.value = emptyList()
                        foundDevices.value = emptyList()
                        stopScanning.value = false
                        scanning.value = true
                    },
                    enabled = !scanning.value
                ) {
                    // While scanning, the label is swapped for a small spinner drawn in onPrimary
                    // so that it shows against the button colour.
                    if (scanning.value) {

                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                    } else {
                        Text(text = "Skenuoti LAN")
                    }
                }
                // The stop button exists only while scanning is true. It raises stopScanning and
                // clears scanning at once, which re-enables the scan button straight away.
                if (scanning.value) {
                    Button(
                        onClick = {
                            stopScanning.value = true
                            scanning.value = false
                        },
                        modifier = Modifier.padding(start = 8.dp)
                    ) {
                        Text(text = "Stabdyti")
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Užklausos būsena:",
                modifier = Modifier.padding(8.dp),
                style = MaterialTheme.typography.bodyLarge
            )
            // If ACTIVE_CODE is missing, getString returns the blank default, which
            // checkCodeStatus treats as having no code. Any failure, including that one and any
            // non-2xx reply, leads to initFCMToken. A success does nothing beyond the toast.
            Button(
                onClick = {
                    val activeCode = prefs.getString("ACTIVE_CODE", "")
                    checkCodeStatus(
                        context = context,
                        code = activeCode,
                        onSuccess = {},
                        onError = { _ ->
                            initFCMToken(context)
                        }
                    )
                }
            ) {
                Text(text = "Patikrinti laukiamas užklausas")
            }
            // The fixed 200dp height is needed because this LazyColumn sits inside a
            // verticalScroll column. Compose rejects a lazy list given unbounded height in the
            // same scroll direction.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
            ) {
                items(requestStatuses) { status ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = status,
                            modifier = Modifier
                                .background(
                                    MaterialTheme.colorScheme.surfaceVariant,
                                    RoundedCornerShape(4.dp)
                                )
                                .padding(8.dp),
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
        }
    }

    /**
     * Asks the portal (server_url) about the stored code and shows its answer in a toast. With no
     * stored code nothing is sent. The callbacks run on the main thread.
     */
    private fun checkCodeStatus(
        context: Context,
        code: String?,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // The path is appended to whatever base is stored under server_url, falling back to the
        // built-in base when the key is missing. For example, a stored base with a trailing slash
        // would produce a double slash.
        val url = prefs.getString("server_url", "https://server.example") + "/api/codeStatus"
        // execute() blocks, so the call runs on the IO dispatcher instead of the main thread. A
        // new scope is made for every press.
        CoroutineScope(Dispatchers.IO).launch {
            // Every branch yields a pair of (reached the server with success, text to show), so
            // the toast and callback choice below are written once.
            val (known, answer) = if (code.isNullOrBlank()) {
                false to "Nėra išsaugoto kodo. Pirmiausia patvirtinkite kodą."
            } else try {
                val request = Request.Builder()
                    .url(url)
                    .post(JSONObject().put("code", code).toString().toRequestBody("application/json".toMediaType()))
                    .build()
                // use closes the response after its body is read. The flag is isSuccessful, so a
                // 200 reply gives (true, body) and a 404 gives (false, body). A missing body
                // becomes empty text.
                activity.client.newCall(request).execute().use { it.isSuccessful to (it.body?.string() ?: "") }
            } catch (e: Exception) {
                // Network or URL errors are turned into a false pair rather than rethrown, so the
                // UI step below always runs.
                false to (e.message ?: "")
            }
            // Toasts and the callbacks, which may write Compose state, must run on the main
            // thread, so the result is posted back through the activity.
            activity.runOnUiThread {
                Toast.makeText(context, answer, Toast.LENGTH_SHORT).show()
                if (known) onSuccess(answer) else onError(answer)
            }
        }
    }

    /**
     * Asks the FCM client for the token again, so that the screen holds a fresh one.
     */
    private fun initFCMToken(context: Context) {
        // The caller's token, error and loading holders are passed on, so whatever requestFcmToken
        // writes to them reaches the same states this screen reads.
        requestFcmToken(fcmToken, errorMessage, isLoading)
    }
}

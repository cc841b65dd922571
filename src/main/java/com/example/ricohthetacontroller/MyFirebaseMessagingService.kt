/*
 * Receives push messages and, for a "takePicture" command that carries a point ID, passes the
 * camera address saved in the "CameraPrefs" preferences and that ID to ForegroundService. The
 * class also holds a capture pipeline that runs on IO coroutines: a digest-signed execute call
 * returns a command id, status polling waits for a file URL, and the file is downloaded,
 * re-encoded as JPEG and posted with the point ID as multipart form data. Each stage starts the
 * next by launching a new coroutine, so no stage waits for the one after it. Every stage appends
 * progress and failures to a status list of at most ten entries in the same preferences, and the
 * download and upload stages also show them as toasts.
 */
package com.example.ricohthetacontroller

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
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

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * A single client serves every request this service instance makes; each call uses execute(),
     * which blocks the IO coroutine it runs on.
     */
    private val client = OkHttpClient()
    /**
     * Resolved on first use, after the service has its context, rather than during construction.
     */
    private val prefs by lazy {
        getSharedPreferences("CameraPrefs", MODE_PRIVATE)
    }

    /**
     * The command and point ID come from the message's data map, while the camera IP comes from
     * stored preferences.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val command = remoteMessage.data["command"]
        val pointId = remoteMessage.data["point_id"]
        val cameraIp = prefs.getString("camera_ip", null)
        Log.d("MyFirebaseMessaging", "Gauta komanda: $command, pointId: $pointId, cameraIp: $cameraIp")
        if (command == "takePicture") {
            // Both values must be non-null and non-blank, otherwise only an error is logged. Any
            // command other than "takePicture" is ignored without a log entry.
            if (!cameraIp.isNullOrBlank() && !pointId.isNullOrBlank()) {
                Log.d("MyFirebaseMessaging", "Duomenys teisingi, paleidžiam servisą.")
                val serviceIntent = Intent(this, ForegroundService::class.java)
                serviceIntent.putExtra("camera_ip", cameraIp)
                serviceIntent.putExtra("point_id", pointId)

                // From API 26, a service started this way must call startForeground soon after it
                // starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent)
                } else {
                    startService(serviceIntent)
                }
            } else {
                Log.e("MyFirebaseMessaging", "Nėra nustatyti camera IP ar point ID!")
            }
        }
    }


    /**
     * The first POST is sent unsigned. Only a 401 challenge leads on to the signed retry; any
     * other code, including a success, is recorded as an authentication failure.
     */
    private fun sendDigestAuthRequest(ip: String, pointId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = "http://$ip/osc/commands/execute"

                val payload = """{
    "name": "camera.takePicture"
}"""

                val initialRequest = Request.Builder()
                    .url(url)
                    .post(payload.toRequestBody("application/json".toMediaType()))
                    .build()

                val initialResponse = client.newCall(initialRequest).execute()

                if (initialResponse.code == 401) {
                    // If the header is missing, the empty string yields empty realm, nonce, opaque
                    // and qop fields, and a header is still built from them.
                    val authHeader = initialResponse.header("WWW-Authenticate") ?: ""
                    // Releases the first response before the second call is made.
                    initialResponse.close()
                    // The digest uri is the path alone, the same path the URL targets.
                    val digestHeader = generateDigestHeader(authHeader, "POST", "/osc/commands/execute")

                    val authenticatedRequest = Request.Builder()
                        .url(url)
                        .header("Authorization", digestHeader)
                        .post(payload.toRequestBody("application/json".toMediaType()))
                        .build()

                    val finalResponse = client.newCall(authenticatedRequest).execute()
                    // The body can be consumed only once, so it is read here and reused for id
                    // extraction and for the error text.
                    val finalResponseBody = finalResponse.body?.string()

                    if (finalResponse.isSuccessful) {
                        val statusMessage = "Photo capture initiated successfully."
                        addRequestStatus(statusMessage)

                        // For example, a body containing "id":"abc" gives abc, which
                        // checkPhotoStatus then polls in its own coroutine.
                        val photoId = extractPhotoId(finalResponseBody)
                        if (photoId != null) {
                            checkPhotoStatus(ip, photoId, pointId)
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
        }
    }

    /**
     * The first poll is unsigned. After a 401, the stored challenge signs every later poll with a
     * freshly generated header.
     */
    private fun checkPhotoStatus(ip: String, photoId: String, pointId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = "http://$ip/osc/commands/status"

                val payload = """
            {
                "id": "$photoId"
            }
            """.trimIndent()

                var isDone = false
                var authHeader: String? = null
                // Counts consecutive 401 responses; only a successful response resets it.
                var unauthorizedInARow = 0

                // Polls until the camera reports a final state. A 401 retries at once with the new
                // challenge, and a second 401 in a row (the credentials refused) ends the polling as
                // an error; only "inProgress" waits 2 s between polls.
                while (!isDone) {
                    val requestBuilder = Request.Builder()
                        .url(url)
                        .post(payload.toRequestBody("application/json".toMediaType()))

                    if (authHeader != null) {
                        val digestHeader = generateDigestHeader(authHeader, "POST", "/osc/commands/status")
                        requestBuilder.header("Authorization", digestHeader)
                    }

                    val request = requestBuilder.build()
                    val response = client.newCall(request).execute()
                    val responseBody = response.body?.string()

                    when {
                        // The increment runs only when the code is 401. Trace: the first 401 makes
                        // the count 1, which is below 2, so this branch stores the challenge. A
                        // second consecutive 401 makes it 2, the branch is skipped, the response
                        // is not successful, and the else branch records the failure.
                        response.code == 401 && ++unauthorizedInARow < 2 -> {
                            authHeader = response.header("WWW-Authenticate")
                            // A 401 without a challenge ends polling, because no signed retry can
                            // be built.
                            if (authHeader == null) {
                                val errorMessage = "Failed to get auth header for status check. Response Body: $responseBody"
                                addRequestStatus(errorMessage)
                                isDone = true
                            }
                        }

                        response.isSuccessful -> {
                            unauthorizedInARow = 0
                            val state = extractPhotoState(responseBody)

                            // Only "done" and "inProgress" are expected. A missing state (null)
                            // goes to the unexpected-state branch and stops polling.
                            if (state == "done") {
                                val fileUrl = extractFileUrl(responseBody)

                                if (fileUrl != null) {
                                    val successMessage = "Photo ready for download. File URL: $fileUrl"
                                    addRequestStatus(successMessage)
                                    // The download starts in its own coroutine, so polling
                                    // finishes without waiting for it.
                                    downloadAndSendPhoto(fileUrl, pointId)
                                } else {
                                    val errorMessage = "Failed to extract download URL. Response Body: $responseBody"
                                    addRequestStatus(errorMessage)
                                }
                                isDone = true
                            } else if (state == "inProgress") {
                                // Suspends the coroutine between polls without holding the IO
                                // thread.
                                delay(2000)
                            } else {
                                val errorMessage = "Unexpected state: $state. Response Body: $responseBody"
                                addRequestStatus(errorMessage)
                                isDone = true
                            }
                        }

                        else -> {
                            val errorMessage = "Failed to check photo status. Response code: ${response.code}. Body: $responseBody"
                            addRequestStatus(errorMessage)
                            isDone = true
                        }
                    }
                }
            } catch (e: Exception) {
                val errorMessage = "Error checking photo status: ${e.message}"
                addRequestStatus(errorMessage)
            }
        }
    }


    /**
     * The pattern allows no whitespace around the colon, so "id": "abc" is not matched and null is
     * returned. A null body is searched as an empty string.
     */
    private fun extractPhotoId(responseBody: String?): String? {
        val regex = Regex("\"id\":\"([^\"]+)\"")
        return regex.find(responseBody ?: "")?.groupValues?.get(1)
    }

    private fun extractPhotoState(responseBody: String?): String? {
        val regex = Regex("\"state\":\"([^\"]+)\"")
        return regex.find(responseBody ?: "")?.groupValues?.get(1)
    }

    private fun extractFileUrl(responseBody: String?): String? {
        // Only values that begin with "http" are captured.
        val regex = Regex("\"fileUrl\":\"(http[^\"]+)\"")
        return regex.find(responseBody ?: "")?.groupValues?.get(1)
    }

    /**
     * Synchronized on the service instance, so coroutines of this instance cannot interleave the
     * read, trim and write.
     */
    @Synchronized
    private fun addRequestStatus(status: String) {
        val prefs = applicationContext.getSharedPreferences("CameraPrefs", MODE_PRIVATE)
        // The list is stored as a string set, so identical messages collapse into one and order
        // follows the set's iteration.
        val currentStatuses = prefs.getStringSet("requestStatuses", mutableSetOf())?.toMutableList() ?: mutableListOf()

        currentStatuses.add(status)
        // With ten stored entries, adding one gives eleven; the first element in iteration order
        // is dropped, leaving ten.
        if (currentStatuses.size > 10) {
            currentStatuses.removeAt(0)
        }

        // apply() commits in memory at once and writes to disk asynchronously.
        prefs.edit().putStringSet("requestStatuses", currentStatuses.toSet()).apply()
    }

    /**
     * Downloads the camera file into the cache directory, then compresses it and hands it to the
     * upload stage.
     */
    private fun downloadAndSendPhoto(url: String, pointId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            var authHeader: String? = null // Autorizacijos antraštė, kuri gali būti atnaujinta po 401 atsakymo
            var isDownloaded = false

            // A 401 that carries a challenge triggers one more attempt with a header built from it.
            // The loop ends on success, another error code, a 401 to that signed attempt, a 401
            // without a challenge, or an exception.
            while (!isDownloaded) {
                try {
                    val requestBuilder = Request.Builder()
                        .url(url)

                    if (authHeader != null) {
                        // Here the digest uri is the full URL that was passed in.
                        val digestHeader = generateDigestHeader(authHeader, "GET", url)
                        requestBuilder.header("Authorization", digestHeader)
                    }

                    val request = requestBuilder.build()

                    val response = client.newCall(request).execute()

                    when {
                        // Only the first 401 reaches this branch, because authHeader is set
                        // afterwards. A 401 to the signed attempt falls through to the else
                        // branch.
                        response.code == 401 && authHeader == null -> {
                            authHeader = response.header("WWW-Authenticate")
                            if (authHeader == null) {
                                val errorMessage = "Nepavyko gauti autorizacijos antraštės nuotraukos atsisiuntimui. Atsakymas: ${response.body?.string()}"
                                addRequestStatus(errorMessage)
                                showToast(errorMessage)
                                return@launch
                            }
                            response.close()
                        }
                        response.isSuccessful -> {
                            // The name is fixed, so each download overwrites the previous file.
                            val file = File(applicationContext.cacheDir, "photo_original.jpg")
                            FileOutputStream(file).use { outputStream ->
                                outputStream.write(response.body?.bytes())
                            }
                            val successMessage = "Nuotrauka sėkmingai atsisiųsta: ${file.absolutePath}"
                            addRequestStatus(successMessage)
                            showToast(successMessage)
                            // Ends the loop. Compression then runs in this coroutine, and the
                            // upload runs in a coroutine that sendPhotoToServer launches.
                            isDownloaded = true

                            val compressedFile = compressImage(file)
                            sendPhotoToServer(compressedFile, pointId)
                        }
                        else -> {
                            response.close()
                            val errorMessage = "Nepavyko atsisiųsti nuotraukos. Atsakymo kodas: ${response.code}"
                            addRequestStatus(errorMessage)
                            showToast(errorMessage)
                            return@launch
                        }
                    }
                } catch (e: Exception) {
                    val errorMessage = "Klaida atsisiunčiant nuotrauką: ${e.message}"
                    addRequestStatus(errorMessage)
                    showToast(errorMessage)
                    // An exception stops all further attempts instead of retrying.
                    break
                }
            }
        }
    }


    /**
     * Decodes at full resolution (sample size 1) and re-encodes at JPEG quality 60. If the file
     * cannot be decoded, decodeFile returns null and the compress call throws, so the original
     * file is returned and uploaded uncompressed.
     */
    private fun compressImage(originalFile: File): File {
        return try {
            val options = BitmapFactory.Options().apply {
                inSampleSize = 1
            }
            val originalBitmap = BitmapFactory.decodeFile(originalFile.absolutePath, options)

            // Fixed name; each run overwrites the previous compressed file.
            val compressedFile = File(applicationContext.cacheDir, "photo_compressed.jpg")
            FileOutputStream(compressedFile).use { outputStream ->
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream) // Kompresijos kokybė
                outputStream.flush()
            }

            Log.d("UPLOAD_TEST", "Suspausta nuotrauka: ${compressedFile.absolutePath}, dydis: ${compressedFile.length()} baitai")
            compressedFile
        } catch (e: Exception) {
            Log.e("UPLOAD_TEST", "Klaida suspaudžiant nuotrauką: ${e.message}")
            originalFile
        }
    }

    /**
     * Aborts on a missing or empty file. Otherwise it posts the point_id and photo parts to the
     * stored upload URL and records each step in the status list.
     */
    private fun sendPhotoToServer(file: File, pointId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (!file.exists() || file.length() == 0L) {
                    val errorMessage = "Failas neegzistuoja arba yra tuščias."
                    addRequestStatus(errorMessage)
                    showToast(errorMessage)
                    return@launch
                }

                // The default is used only when no "upload_url" key is stored.
                val serverUrl = prefs.getString("upload_url", "https://photos.example/photo360/upload")!!
                val statusMessage = "Ruošiamasi siųsti nuotrauką: ${file.absolutePath}"
                addRequestStatus(statusMessage)

                val fileSizeMessage = "Siunčiamo failo dydis: ${file.length()} baitai."
                addRequestStatus(fileSizeMessage)

                // The file is read when the request body is written, not at this point.
                val fileRequestBody = file.asRequestBody("image/jpeg".toMediaType())
                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("point_id", pointId)
                    .addFormDataPart("photo", "photo.jpg", fileRequestBody)
                    .build()

                val request = Request.Builder()
                    .url(serverUrl)
                    .post(requestBody)
                    .build()

                addRequestStatus("Užklausa sukurta. Siunčiama į serverį...")

                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    // On success the body is closed without being read.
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
            }
        }
    }

    /**
     * Builds a Digest Authorization header from the challenge. For user code "AB12" and pass code
     * "34", the username is the fixed prefix followed by "AB1234", and the password is "1234" (the
     * digits of the user code, then the pass code).
     */
    private fun generateDigestHeader(wwwAuthenticate: String, method: String, uri: String): String {
        val prefs = applicationContext.getSharedPreferences("CameraPrefs", MODE_PRIVATE)
        val userCode = prefs.getString("username", "") ?: ""
        val passCode = prefs.getString("password", "") ?: ""

        // Throws instead of sending an empty login. Every caller runs inside a try block that
        // records the exception as a status.
        if (userCode.isBlank() || passCode.isBlank()) {
            Log.e("DigestAuth", "Prisijungimo duomenys neįvesti. Patikrinkite nustatymus.")
            throw IllegalStateException("Prisijungimo duomenys neįvesti")
        }

        val numericUserCode = userCode.filter { it.isDigit() }

        val username = "THETA$userCode$passCode"
        val password = "$numericUserCode$passCode"

        // Each missing parameter becomes an empty string and still appears in the header.
        val realm = extractDigestValue(wwwAuthenticate, "realm")
        val nonce = extractDigestValue(wwwAuthenticate, "nonce")
        val opaque = extractDigestValue(wwwAuthenticate, "opaque")
        val qop = extractDigestValue(wwwAuthenticate, "qop")

        // ha1 hashes username:realm:password and ha2 hashes method:uri. The response hashes ha1,
        // nonce, nc, cnonce, qop and ha2 joined by colons.
        val ha1 = md5("$username:$realm:$password")
        val ha2 = md5("$method:$uri")

        // Each header uses nonce count 1, together with a new random 16-byte cnonce written as 32
        // hex characters.
        val nc = "00000001" // Nonce skaitiklis
        val cnonce = Random.nextBytes(16).joinToString("") { "%02x".format(it) } // Generuojame cnonce
        val response = md5("$ha1:$nonce:$nc:$cnonce:$qop:$ha2")

        // Padaryti, kad visa informacija būtų viena eilutė
        return """Digest username="$username", realm="$realm", nonce="$nonce", uri="$uri", response="$response", opaque="$opaque", qop=$qop, nc=$nc, cnonce="$cnonce""""
    }

    private fun extractDigestValue(header: String, key: String): String {
        // Only quoted values match, so an unquoted pair such as qop=auth yields an empty string.
        // The key is placed into the pattern as written.
        return Regex("$key=\"([^\"]+)\"").find(header)?.groupValues?.get(1) ?: ""
    }

    private fun md5(data: String): String {
        val md = MessageDigest.getInstance("MD5")
        // Each digest byte becomes two lowercase hex digits, giving 32 characters for MD5.
        return md.digest(data.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    /**
     * Toasts must be shown on the main thread, so this posts to Dispatchers.Main from the IO
     * coroutines that call it.
     */
    private fun showToast(message: String) {
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
        }
    }
}

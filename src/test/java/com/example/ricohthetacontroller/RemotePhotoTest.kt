/*
 * Tests the push-to-upload path under Robolectric. push hands string extras to
 * MyFirebaseMessagingService, which may start ForegroundService, and the test then creates that
 * service from the returned intent and waits while it talks to CameraStandIn and UploadStandIn.
 * Progress is read from the requestStatuses string set in the shared preferences; the service
 * writes it and MainActivity later lists it. rememberCamera writes the camera settings before a
 * push because the started intent is built from them.
 */
package com.example.ricohthetacontroller

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standins.CameraStandIn
import standins.UploadStandIn

/** Job 10: a push command makes ForegroundService take, fetch and upload a photo. */
@RunWith(RobolectricTestRunner::class)
class RemotePhotoTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
    private val upload = UploadStandIn()
    /**
     * Serial YL00123456 gives the Digest password 00123456, so any other password code makes every
     * protected camera call fail with 401.
     */
    private val camera = CameraStandIn("127.0.0.3", "YL00123456")

    @After fun stop() {
        upload.stop()
        camera.stop()
    }

    /**
     * Uses commit rather than apply so the settings are stored before the push reads them.
     */
    private fun rememberCamera(passwordCode: String) = prefs.edit()
        .putString("camera_ip", "127.0.0.3").putString("camera_name", CameraStandIn.MODEL)
        .putString("username", "YL").putString("password", passwordCode)
        .putString("upload_url", upload.url).commit()

    /** Delivers a push message as the host does; returns the service it started, if any. */
    private fun push(vararg data: Pair<String, String>): Intent? {
        val message = Intent(app, MyFirebaseMessagingService::class.java)
        data.forEach { (key, value) -> message.putExtra(key, value) }
        // The base service turns every string extra into message data, calls onMessageReceived and
        // stops itself. Any service started from there is queued on the application shadow.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, message).create().startCommand(0, 1)
        // Null when no service was started. Reading the intent also removes it from that queue.
        return shadowOf(app).nextStartedService
    }

    private fun startForegroundService(intent: Intent) =
        Robolectric.buildService(ForegroundService::class.java, intent).create().startCommand(0, 1).get()

    /**
     * The empty default keeps the !! from failing before the service has written anything.
     */
    private fun statuses() = prefs.getStringSet("requestStatuses", emptySet())!!

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // The timeout message lists the statuses, so a failure shows how far the service got.
            assertTrue("timed out; statuses: ${statuses()}", System.currentTimeMillis() < deadline)
            // Runs the tasks posted to the main looper between polls, and the sleep gives
            // background work time to progress.
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    @Test fun pushedTakePictureIsUploaded() {
        rememberCamera("00123456")
        val started = push("command" to "takePicture", "point_id" to "P7")!!
        // The pushed command targets ForegroundService and carries camera_ip copied from the
        // preferences.
        assertEquals(ForegroundService::class.java.name, started.component!!.className)
        assertEquals("127.0.0.3", started.getStringExtra("camera_ip"))
        val service = startForegroundService(started)
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        waitFor { "Nuotrauka sėkmingai įkelta. Taško ID: P7" in statuses() }
        assertTrue(upload.photos["P7"]!!.isNotEmpty())
        assertTrue("Photo capture initiated successfully." in statuses())
        // The service stops itself once the upload has finished.
        waitFor { shadowOf(service).isStoppedBySelf }
        // performScrollToNode fails if no list item has this text, so MainActivity must list the
        // stored status.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNode(hasScrollToIndexAction())
                .performScrollToNode(hasText("Nuotrauka sėkmingai įkelta. Taško ID: P7"))
        }
    }

    @Test fun refusedOrIncompleteCommandsTakeNoPhoto() {
        rememberCamera("999")
        val refused = startForegroundService(push("command" to "takePicture", "point_id" to "P8")!!)
        // The camera answers a wrong Digest response with 401 every time, so it issues no command
        // id and counts no picture.
        waitFor { statuses().any { it.startsWith("Failed to initiate photo capture. Response code: 401") } }
        assertEquals(0, camera.picturesTaken)
        waitFor { shadowOf(refused).isStoppedBySelf }
        // Codes that go wrong while the camera is still busy end the status polling.
        rememberCamera("00123456")
        val polling = startForegroundService(push("command" to "takePicture", "point_id" to "P8")!!)
        waitFor { "Photo capture initiated successfully." in statuses() }
        // The password is changed while status calls are still being made, and the test relies on
        // the next status call reading it from the preferences and getting a 401.
        prefs.edit().putString("password", "999").commit()
        waitFor { statuses().any { it.startsWith("Failed to check photo status. Response code: 401") } }
        waitFor { shadowOf(polling).isStoppedBySelf }
        // Neither run uploaded a photo for P8.
        assertNull(upload.photos["P8"])
        // An unknown command starts no service, and neither does takePicture once camera_ip has
        // been removed.
        assertNull(push("command" to "reboot", "point_id" to "P9"))
        prefs.edit().remove("camera_ip").commit()
        assertNull(push("command" to "takePicture", "point_id" to "P9"))
        // Without point_id the service stops itself within onStartCommand, so the check needs no
        // waiting.
        val withoutPoint = startForegroundService(Intent(app, ForegroundService::class.java).putExtra("camera_ip", "127.0.0.3"))
        assertTrue(shadowOf(withoutPoint).isStoppedBySelf)
    }
}

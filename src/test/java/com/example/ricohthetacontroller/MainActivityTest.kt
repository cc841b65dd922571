/*
 * Drives MainActivity under Robolectric against local HTTP servers from the standins package:
 * PortalStandIn answers code checks, UploadStandIn takes uploads and CameraStandIn answers as a
 * camera on a loopback address. Each test calls launch first, which writes the shared preferences
 * the activity reads and then starts it, and stop closes the activity and the servers afterwards.
 * Work on background threads is awaited through waitUntil, which keeps draining the main looper so
 * that posted UI updates and toasts appear. Assertions read the Compose semantics tree,
 * Robolectric's toast and log shadows, the clipboard and the same preferences file.
 */
package com.example.ricohthetacontroller

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standins.CameraStandIn
import standins.PortalStandIn
import standins.UploadStandIn

/** The main screen's jobs, with the app's settings pointing at the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The empty rule starts no activity by itself, so launch can seed the preferences before
     * ActivityScenario starts MainActivity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is the preferences file the app reads, so tests seed it and check what the app wrote
     * back.
     */
    private val prefs = app.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
    /**
     * Only ABC123 is accepted, so any other code gets the portal's 403 or 404 answer.
     */
    private val portal = PortalStandIn(listOf("ABC123"))
    private val upload = UploadStandIn()
    /**
     * Stays null until a test needs a camera, and stop skips it in that case.
     */
    private var camera: CameraStandIn? = null
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch(vararg settings: Pair<String, String>) {
        // The caller's pairs are put after the defaults, so a repeated key replaces the default.
        // commit writes synchronously, so every value is stored before the activity starts and
        // reads them.
        prefs.edit().putString("server_url", portal.url).putString("upload_url", upload.url)
            .putString("scan_subnet", "127.0.0").apply { settings.forEach { (k, v) -> putString(k, v) } }.commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    /**
     * The activity is closed before the servers it talks to are stopped.
     */
    @After fun stop() {
        scenario.close()
        portal.stop()
        upload.stop()
        camera?.stop()
    }

    /** Waits for work on other threads; what they post to the main looper runs meanwhile. */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(20_000) {
        // Robolectric's main looper runs posted tasks only when idled, so each poll runs what
        // background threads have posted. The test fails after 20 s if the condition never holds.
        ShadowLooper.idleMainLooper()
        condition()
    }

    private fun waitForText(text: String) = waitUntil { !absent(text) }

    /**
     * Uses a substring match, so a node whose text merely contains the argument counts as present.
     */
    private fun absent(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

    /**
     * Scrolls first so that a button below the visible part of a scrolling screen can still be
     * clicked.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Settles Compose first so that a toast caused by the last action has been shown. Returns null
     * if no toast was ever shown.
     */
    private fun lastToast(): String? {
        compose.waitForIdle()
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Returns the messages the app logged under the FCM tag, in order, as captured by ShadowLog.
     */
    private fun fcmLogs() = ShadowLog.getLogsForTag("FCM").map { it.msg }

    private fun scanForCamera() {
        // The camera must already listen inside the scanned prefix when the scan starts, and the
        // field keeps it so stop can close it.
        camera = CameraStandIn("127.0.0.2", "YL00123456")
        click("Skenuoti LAN")
        waitForText("Skenavimas baigtas")
    }

    /** Job 1, and the README's start command: prints what the main screen shows. */
    @Test fun startShowsFinderScreen() {
        launch()
        compose.onNodeWithText("RICOH THETA valdiklis").assertExists()
        compose.onNodeWithText("Kodas").assertExists()
        // Both log lines come from start-up alone. The token read below matches the logged one
        // because getInstance returns one shared FirebaseMessaging for the process.
        assertTrue(fcmLogs().contains("Sėkmingai prisijungta prie temos 'camera_commands'"))
        val token = FirebaseMessaging.getInstance().token.result
        assertTrue(fcmLogs().contains("Token generated: $token"))
        // Prints every text node, so a run's output lists what the screen shows.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { node -> println("screen: " + node.config[SemanticsProperties.Text].joinToString(" | ")) }
    }

    @Test fun acceptedCodeRegistersTokenAndIsKept() {
        launch()
        compose.onNodeWithText("Kodas").performTextInput("ABC123")
        click("Patvirtinti")
        waitForText("Sėkmingai prisijungėte prie sistemos!")
        // The portal stores the FCM token under the accepted code, so the two must be equal.
        assertEquals(FirebaseMessaging.getInstance().token.result, portal.tokens["ABC123"])
        assertEquals("ABC123", prefs.getString("ACTIVE_CODE", null))
        assertTrue(absent("Kodas"))
    }

    @Test fun blankAndRefusedCodesShowTheirMessage() {
        launch()
        // Empty input is rejected before any request is made. The second awaited message is the
        // body PortalStandIn sends with its 403 for an unknown code such as WRONG.
        click("Patvirtinti")
        waitForText("Įveskite laikiną kodą!")
        compose.onNodeWithText("Kodas").performTextInput("WRONG")
        click("Patvirtinti")
        waitForText("Neteisingas arba nebegaliojantis kodas: WRONG")
        // After a refusal the field stays, no token reaches the portal and no code is saved.
        compose.onNodeWithText("Kodas").assertExists()
        assertTrue(portal.tokens.isEmpty())
        assertNull(prefs.getString("ACTIVE_CODE", null))
    }

    @Test fun tappingErrorCopiesIt() {
        launch()
        click("Patvirtinti")
        waitForText("Įveskite laikiną kodą!")
        click("Įveskite laikiną kodą!")
        assertEquals("Klaidos pranešimas nukopijuotas", lastToast())
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Įveskite laikiną kodą!", clip.getItemAt(0).text.toString())
    }

    @Test fun settingsAreSavedAndShownAgain() {
        launch()
        click("Nustatymai")
        compose.onNodeWithText("Vartotojo kodas").performTextInput("YL")
        compose.onNodeWithText("Slaptažodžio kodas").performTextInput("00123456")
        compose.onNodeWithText("Išsaugoti").performClick()
        assertEquals("Nustatymai išsaugoti", lastToast())
        compose.onNodeWithText("Atgal").performClick()
        click("Nustatymai")
        // Both matchers must hold on one node, so the field with that label must show the saved
        // value after the screen is reopened.
        compose.onNode(hasText("Vartotojo kodas") and hasText("YL")).assertExists()
        compose.onNode(hasText("Slaptažodžio kodas") and hasText("00123456")).assertExists()
    }

    @Test fun scanListsCamera() {
        launch()
        scanForCamera()
        // Only the host at .2 answers the info request, so only its row carries the model name.
        compose.onNodeWithText("IP: 127.0.0.2 (RICOH THETA Z1)").assertExists()
        compose.onNodeWithText("IP: 127.0.0.254").assertExists()
        assertTrue(absent("IP: 127.0.0.244"))
    }

    @Test fun scanCanBeStoppedAndEndsEmptyWithoutCamera() {
        // Listeners whose accept queue is full drop new connections, so each of these probes
        // waits its 200 ms and the scan lasts long enough to be stopped.
        val clogged = (10..20).map { ServerSocket(80, 1, InetAddress.getByName("127.0.0.$it")) }
        // Up to three connections per listener fill its backlog of one. runCatching drops connects
        // that fail or time out after 50 ms.
        val queued = clogged.flatMap { listener ->
            (1..3).mapNotNull { runCatching { Socket().apply { connect(listener.localSocketAddress, 50) } }.getOrNull() }
        }
        launch()
        click("Skenuoti LAN")
        click("Stabdyti")
        waitForText("Skenavimas sustabdytas")
        (queued + clogged).forEach { it.close() }
        click("Skenuoti LAN")
        waitForText("Įrenginių nerasta.")
        assertTrue(absent("(RICOH"))
    }

    @Test fun rememberedCameraIsRestoredOnStart() {
        launch()
        scanForCamera()
        click("Prisijungti")
        // Connecting stores the camera. Because the same line is shown again after recreate, it is
        // rebuilt from saved state rather than kept in memory.
        assertEquals("Kamera įsiminta: RICOH THETA Z1 (127.0.0.2)", lastToast())
        compose.onNodeWithText("Įsiminta kamera: RICOH THETA Z1 (IP: 127.0.0.2)").assertExists()
        scenario.recreate()
        compose.onNodeWithText("Įsiminta kamera: RICOH THETA Z1 (IP: 127.0.0.2)").assertExists()
    }

    @Test fun removeForgetsCamera() {
        launch()
        scanForCamera()
        click("Prisijungti")
        click("Pašalinti")
        compose.waitForIdle()
        assertTrue(absent("IP: 127.0.0.2 (RICOH THETA Z1)"))
        assertTrue(absent("Įsiminta kamera"))
        // camera_ip is removed from the preferences as well as from the screen.
        assertNull(prefs.getString("camera_ip", null))
        scenario.recreate()
        assertTrue(absent("Įsiminta kamera"))
    }

    @Test fun takePictureButtonMakesCameraTakeOne() {
        camera = CameraStandIn("127.0.0.2", "YL00123456")
        // Serial YL00123456 makes the camera's Digest user THETAYL00123456 with password 00123456,
        // which the app is expected to build from the user code YL and the password code 00123456.
        launch("camera_ip" to "127.0.0.2", "camera_name" to "RICOH THETA Z1", "username" to "YL", "password" to "00123456")
        click("Siųsti užklausą")
        // Passes once the camera has handled exactly one takePicture command.
        waitUntil { camera!!.picturesTaken == 1 }
    }

    @Test fun pendingRequestCheckShowsPortalAnswer() {
        // ABC123 is valid but has no registered token, so the portal answers 200 with the text the
        // toast must show.
        launch("ACTIVE_CODE" to "ABC123")
        click("Patikrinti laukiamas užklausas")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Kodas ABC123 galioja, tokenas neužregistruotas", lastToast())
    }

    @Test fun pendingRequestErrorsAskForTokenAgain() {
        launch()
        // Takes a baseline count because start-up has already logged one token. Each of the two
        // failed checks below must add one more token request.
        val tokenRequests = fcmLogs().count { it.startsWith("Token generated") }
        click("Patikrinti laukiamas užklausas")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Nėra išsaugoto kodo. Pirmiausia patvirtinkite kodą.", lastToast())
        // ZZZ is unknown to the portal, which answers 404 with the text awaited below.
        prefs.edit().putString("ACTIVE_CODE", "ZZZ").commit()
        click("Patikrinti laukiamas užklausas")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Kodas nerastas: ZZZ" }
        waitUntil { fcmLogs().count { it.startsWith("Token generated") } == tokenRequests + 2 }
    }
}

/*
 * Covers the settings kept on the phone, plus the connection pause and Manager sessions that also
 * involve the server. The UI tests sign in a new user through the stub backend and tap through
 * Settings. The pause rule test instead sets the session flag and calls the API directly. Results
 * are checked on screen, in stored preferences, or in the stub server's state.
 */
package tz.co.julio.replica

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tz.co.julio.replica.stubs.server.addManagerSession

/** The app's own preferences: font, language, the connection pause and Manager sessions. */
@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    /**
     * This runs before the fields, which read StubBackend.server, because Kotlin initialises in
     * order.
     */
    init {
        StubBackend.device()
        StubBackend.server
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()

    /**
     * The current user count makes the email and phone unique for each call; the returned session
     * lets tests read its token and pause flags.
     */
    private fun start(name: String): SecureSession {
        val n = state.users.size
        val session = StubBackend.signedIn(state.addUser(name, "${name.substringBefore(' ').lowercase()}$n@prefs.example", "+2557199$n", "prefs-secret-1"))
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        return session
    }

    @Test
    fun aChosenFontIsKeptAndShowsItsLicence() {
        start("Neema Kweka")
        compose.tap("Settings")
        compose.tap("Appearance")
        compose.tap("Outfit · Modern")
        compose.waitFor { AppFonts.current == "outfit" }
        // The choice is stored in the replica-fonts preferences under the key family.
        assertEquals("outfit", app.getSharedPreferences("replica-fonts", Context.MODE_PRIVATE).getString("family", null))
        compose.tap("Font licenses (OFL)")
        compose.waitForText("SIL OPEN FONT LICENSE")
    }

    @Test
    fun theLanguageChosenInSettingsTranslatesTheApp() {
        start("Baraka Mushi")
        compose.tap("Settings")
        compose.tap("Language")
        compose.tap("Kiswahili")
        // The dock and the open section read their labels again in the chosen language.
        compose.waitForText("Mipangilio")
        compose.waitForText("Lugha")
        compose.tap("English")
        compose.waitForText("Settings")
        // After switching back, the current language code is en.
        assertEquals("en", UiLanguages.current)
    }

    @Test
    fun aPausedConnectionShowsItsBannerUntilResumed() {
        val session = start("Tumaini Lyimo")
        val token = session.token
        compose.waitFor { compose.onAllNodes(hasContentDescription("Pause connection")).fetchSemanticsNodes().isNotEmpty() }
        // The dock's pause button is found by content description; the confirming button in the
        // sheet is then found by its text.
        compose.onNode(hasContentDescription("Pause connection")).performClick()
        compose.waitForText("A little breathing room")
        compose.onNodeWithText("Pause connection").performClick()
        compose.waitForText("Ciao paused · saved chats")
        // This waits until the server lists this device's token as paused and the session has no
        // pause change still waiting to be sent.
        compose.waitFor { token in state.pausedDevices && !session.connectionPausePending }
        compose.onNodeWithText("Resume").performClick()
        compose.waitFor { compose.onAllNodesWithText("Ciao paused · saved chats").fetchSemanticsNodes().isEmpty() }
        // After resuming, the server no longer lists the token as paused.
        compose.waitFor { token !in state.pausedDevices }
    }

    @Test
    fun whilePausedOnlyTheExemptPathsLeaveThePhone() = runBlocking {
        // This signs in without launching any activity; only the API client is used.
        val session = StubBackend.signedIn(state.addUser("Rose Mallya", "rose@prefs.example", "+255719988776", "prefs-secret-1"))
        // The pause flag is set directly on the session, with no server round trip.
        session.connectionPaused = true
        // Ordinary calls fail with ConnectionPausedException, which runCatching captures.
        val refused = runCatching { app.api.call("settings") }.exceptionOrNull()
        assertTrue(refused is ConnectionPausedException)
        // The pause itself, logout and reset still reach the server.
        assertEquals(false, app.api.call("push/devices/current/connection-pause", "PUT", json("paused" to false)).getBoolean("paused"))
        // Revoking the saved session still goes out while paused, and it removes the token from
        // the server.
        app.api.revokeSavedSession(session.token!!)
        assertFalse(session.token in state.tokens)
    }

    @Test
    fun aManagerSessionIsDisconnectedFromTheCheckup() {
        start("Zawadi Kimaro")
        // start adds its user last, so this is the signed-in user.
        val me = state.users.last()
        val other = state.addUser("Other Owner", "other@prefs.example", "+255719900001", "prefs-secret-1")
        state.addManagerSession(me, "Shop tablet")
        state.addManagerSession(other, "Another shop")
        compose.tap("Settings")
        compose.tap("Signed-in devices")
        compose.waitForText("Shop tablet")
        // A session belonging to another owner is not listed.
        compose.onNodeWithText("Another shop").assertDoesNotExist()
        compose.tap("Disconnect")
        compose.waitForText("Disconnect Manager?")
        // Index 1 is the dialog's confirm button; index 0 is the row's Disconnect button, still on
        // screen.
        compose.onAllNodesWithText("Disconnect")[1].performClick()
        compose.waitForText("No connected Manager installations.")
        // Only the other owner's session remains on the server.
        assertEquals(listOf("Another shop"), state.managerSessions.map { it.getString("device_name") })
    }
}

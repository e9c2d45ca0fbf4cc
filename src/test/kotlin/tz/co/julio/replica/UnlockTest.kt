/*
 * Checks that an app found with app lock on starts on the lock screen, keeps the chat list hidden,
 * and shows it once the right PIN is entered.
 */
package tz.co.julio.replica

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnlockTest {
    /**
     * The rule launches MainActivity only after the test object is built, so this setup is already
     * in place when the activity starts.
     */
    init {
        // A signed-in account with app lock, as a new process finds it.
        StubBackend.device()
        val state = StubBackend.server.state
        val user = state.addUser("Rehema Juma", "rehema@example.com", "+255712345673", "rehema-secret-1")
        state.addConversation("Family", listOf("rehema@example.com"))
        val session = StubBackend.signedIn(user)
        session.appLockEnabled = true
        // The PIN is stored as BiometricLockPolicy.appPhrase makes it, and the test types the same
        // digits to unlock.
        session.savePin(BiometricLockPolicy.appPhrase("246810"))
        session.clientLocked = true
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun thePinUnlocksTheChats() {
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Ciao is locked")).fetchSemanticsNodes().isNotEmpty() }
        // While locked, the seeded chat must not appear.
        compose.onNodeWithText("Family").assertDoesNotExist()
        compose.onNode(hasSetTextAction() and hasText("PIN")).performTextInput("246810")
        compose.onNodeWithText("Unlock").performClick()
        // The chat list gets up to 10 seconds to appear after Unlock.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Family")).fetchSemanticsNodes().isNotEmpty() }
    }
}

package tz.co.julio.replica

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun backend() {
        StubBackend.device()
        StubBackend.server
    }

    private fun signIn(identifier: String, password: String) {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Email or Ciao ID")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText("Email or Ciao ID")).performTextInput(identifier)
        compose.onNode(hasContentDescription("Agree to Ciao’s terms and acknowledge its privacy and safety notices")).performClick()
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextInput(password)
        compose.onNodeWithText("Continue").performScrollTo().performClick()
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aUserSignsInAndSeesTheirChats() {
        val state = StubBackend.server.state
        state.addUser("Asha Mollel", "asha@example.com", "+255712345678", "asha-secret-1")
        state.addUser("Juma Said", "juma@example.com", "+255712345679", "juma-secret-1")
        state.addUser("Neema Ally", "neema@example.com", "+255712345670", "neema-secret-1")
        state.addMessage(state.addConversation("Weekend trip", listOf("asha@example.com", "juma@example.com")), "juma@example.com", "I booked the bus tickets.")
        state.addConversation("Neema's birthday", listOf("juma@example.com", "neema@example.com"))
        signIn("asha@example.com", "asha-secret-1")
        waitForText("Weekend trip")
        waitForText("I booked the bus tickets.")
        compose.onNodeWithText("Neema's birthday").assertDoesNotExist()
    }

    @Test
    fun aWrongPasswordIsRefusedWithTheServersMessage() {
        StubBackend.server.state.addUser("Baraka Moshi", "baraka@example.com", "+255712345671", "baraka-secret-1")
        signIn("baraka@example.com", "not-the-password")
        waitForText("These credentials do not match our records.")
    }

    @Test
    fun anEmptyIdentifierGetsTheFormsOwnMessage() {
        signIn("", "some-password")
        waitForText("Enter your email or Ciao ID.")
    }
}

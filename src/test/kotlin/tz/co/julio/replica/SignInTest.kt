/*
 * Drives sign-in and registration on MainActivity's screens against StubBackend.server's state.
 * Each test first seeds users, conversations and messages into that state. It then steps through
 * the intro and the form with the Screens helpers, or with direct node actions, and waits for the
 * text the app should show.
 */
package tz.co.julio.replica

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    init {
        // The app is pointed at the stub backend before the rule starts MainActivity.
        StubBackend.device()
        StubBackend.server
    }

    /**
     * The rule launches MainActivity for each test, after the init block above, because Kotlin
     * runs initialisers in source order.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aUserSignsInAndSeesTheirChats() {
        val state = StubBackend.server.state
        // Three accounts exist, so the chat list can be checked for a conversation the signed-in
        // user is not part of.
        state.addUser("Asha Mollel", "asha@example.com", "+255712345678", "asha-secret-1")
        state.addUser("Juma Said", "juma@example.com", "+255712345679", "juma-secret-1")
        state.addUser("Neema Ally", "neema@example.com", "+255712345670", "neema-secret-1")
        // The conversation that addConversation returns gets one message from Juma, which the list
        // row is expected to show as the last message.
        state.addMessage(state.addConversation("Weekend trip", listOf("asha@example.com", "juma@example.com")), "juma@example.com", "I booked the bus tickets.")
        // Asha is not among this conversation's members, so the final assertion expects it to be
        // absent from her list.
        state.addConversation("Neema's birthday", listOf("juma@example.com", "neema@example.com"))
        compose.skipIntro()
        compose.signIn("asha@example.com", "asha-secret-1")
        compose.waitForText("Weekend trip")
        compose.waitForText("I booked the bus tickets.")
        compose.onNodeWithText("Neema's birthday").assertDoesNotExist()
    }

    @Test
    fun aWrongPasswordIsRefusedWithTheServersMessage() {
        // Only the user is added; the test signs in with a different password and expects the
        // server's refusal text.
        StubBackend.server.state.addUser("Baraka Moshi", "baraka@example.com", "+255712345671", "baraka-secret-1")
        compose.skipIntro()
        compose.signIn("baraka@example.com", "not-the-password")
        compose.waitForText("These credentials do not match our records.")
    }

    @Test
    fun anEmptyIdentifierGetsTheFormsOwnMessage() {
        compose.skipIntro()
        // An empty identifier should produce this wording, not the server's credentials message
        // checked in the test above.
        compose.signIn("", "some-password")
        compose.waitForText("Enter your email or Ciao ID.")
    }

    @Test
    fun aNewUserRegistersInThreeStepsAndStartsWithNoChats() {
        compose.skipIntro()
        // The link may sit below the visible form, so it is scrolled into view before the click.
        compose.onNodeWithText("Create an account").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Your name")).performTextInput("Zawadi Kimaro")
        compose.onNode(hasSetTextAction() and hasText("Email")).performTextInput("zawadi@example.com")
        // Continue on the first step follows agreeing to the terms, just as in the agree helper.
        compose.onNode(hasContentDescription("Agree to Ciao’s terms and acknowledge its privacy and safety notices")).performClick()
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        compose.waitForText("Phone number")
        // The phone number is typed as spaced local digits without a country code.
        compose.onNode(hasSetTextAction() and hasText("Phone number")).performTextInput("712 345 672")
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        compose.waitForText("Confirm password")
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextInput("zawadi-secret-1")
        compose.onNode(hasSetTextAction() and hasText("Confirm password")).performTextInput("zawadi-secret-1")
        compose.onNodeWithText("Create account").performScrollTo().performClick()
        // A freshly created account has no conversations seeded, so the empty-list text should
        // show.
        compose.waitForText("No chats yet.")
    }
}

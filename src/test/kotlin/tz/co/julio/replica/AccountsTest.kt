/*
 * Runs the account flows from a fresh launch of MainActivity under Robolectric against
 * StubBackend's server. Each test first seeds the server's state with users, conversations, tokens
 * or a signed-in session, then launches the activity, sometimes with a link as the intent's data.
 * It drives the Compose screens through the rule's helpers, then checks the server state, the
 * session or the notices. The fields share one app, one server state and one notices record.
 */
package tz.co.julio.replica

import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tz.co.julio.replica.stubs.device.CredentialServiceStandIn

/** The account jobs, each from the app's start against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    /**
     * Kotlin runs initializers in textual order, so this block runs before the fields below read
     * StubBackend.server.state.
     */
    init {
        StubBackend.device()
        StubBackend.server
    }

    /**
     * An empty rule, because each test launches its own activity through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    private val notices = app.notices()

    /**
     * A link given here becomes the intent's data, the way a link opening the app arrives.
     */
    private fun start(link: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(app, MainActivity::class.java).apply { link?.let { data = Uri.parse(it) } })

    /**
     * Takes the latest mail to that address. If none was sent, last throws and the test fails.
     */
    private fun mailTo(email: String) = state.mail.last { it.to == email }.body

    /**
     * Checks that the intro moves forward, back, and on to the sign-in screen.
     */
    @Test
    fun theIntroTurnsItsPagesAndContinuesToSignIn() {
        start()
        compose.waitForText("Your people. Your space.")
        compose.onNodeWithText("Show me how").performClick()
        compose.waitForText("Start your first conversation")
        compose.onNodeWithText("Back").performClick()
        compose.waitForText("Your people. Your space.")
        compose.onNodeWithText("Continue").performClick()
        compose.waitForText("Welcome to Ciao")
    }

    @Test
    fun signingInWaitsForConsent() {
        start()
        compose.skipIntro()
        compose.type("Email or Ciao ID", "someone@example.com")
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        compose.agree()
        compose.onNodeWithText("Continue").assertIsEnabled()
    }

    @Test
    fun anEmailedCodeCompletesTwoStepSignIn() {
        state.addUser("Imani Kweka", "imani@example.com", "+255712345680", "imani-secret-1").twoFactor = true
        start()
        compose.skipIntro()
        compose.signIn("imani@example.com", "imani-secret-1")
        compose.waitForText("Send email code")
        compose.tap("Send email code")
        compose.waitForText("Verify it’s you")
        compose.type("Code or recovery code", mailTo("imani@example.com"))
        compose.tap("Continue")
        compose.waitForText("No chats yet.")
    }

    @Test
    fun aWrongCodeIsRefusedAndARecoveryCodeSignsIn() {
        state.addUser("Kassim Lema", "kassim@example.com", "+255712345681", "kassim-secret-1").apply {
            twoFactor = true
            recoveryCodes += "RECOVER-1234-5678"
        }
        start()
        compose.skipIntro()
        compose.signIn("kassim@example.com", "kassim-secret-1")
        compose.tap("Send email code")
        compose.waitForText("Verify it’s you")
        compose.type("Code or recovery code", "12345")
        compose.tap("Continue")
        compose.waitForText("That code is not valid.")
        compose.onNode(hasSetTextAction() and hasText("Code or recovery code")).performTextClearance()
        compose.type("Code or recovery code", "RECOVER-1234-5678")
        compose.tap("Continue")
        compose.waitForText("No chats yet.")
        assertTrue(state.user("kassim@example.com")!!.recoveryCodes.isEmpty())
    }

    @Test
    fun aForgottenPasswordSendsAResetLink() {
        state.addUser("Subira Mrema", "subira@example.com", "+255712345682", "subira-secret-1")
        start()
        compose.skipIntro()
        compose.type("Email or Ciao ID", "subira@example.com")
        compose.agree()
        compose.tap("Continue")
        compose.tap("Forgot password?")
        compose.waitForText("Reset password")
        compose.tap("Send reset link")
        compose.waitForNotice(notices, "a reset link is on its way")
        assertTrue(mailTo("subira@example.com").startsWith("${StubBackend.server.origin.trimEnd('/')}/auth/mobile/reset#"))
    }

    @Test
    fun theEmailedLinkSetsANewPasswordThatSignsIn() {
        state.addUser("Tumaini Swai", "tumaini@example.com", "+255712345683", "tumaini-old-1")
        runBlocking { app.api.call("auth/forgot", "POST", json("email" to "tumaini@example.com"), authenticated = false) }
        start(mailTo("tumaini@example.com"))
        compose.type("New password", "tumaini-new-1")
        compose.type("Confirm password", "tumaini-new-1")
        compose.tap("Save new password")
        compose.waitForText("Password changed")
        compose.onNode(hasText("Continue") and hasAnyAncestor(isDialog())).performClick()
        compose.skipIntro()
        compose.signIn("tumaini@example.com", "tumaini-new-1")
        compose.waitForText("No chats yet.")
    }

    @Test
    fun theVerifyLinkVerifiesTheEmail() {
        // Registers through the API without a session; the mail sent is the verify link, opened at
        // launch.
        runBlocking {
            app.api.call("auth/register", "POST", json(
                "name" to "Rose Mbwambo", "email" to "rose@example.com", "phone" to "+255712345684",
                "password" to "rose-secret-1", "password_confirmation" to "rose-secret-1",
            ), authenticated = false)
        }
        start(mailTo("rose@example.com"))
        compose.waitForNotice(notices, "Email verified.")
        assertTrue(state.user("rose@example.com")!!.emailVerified)
    }

    @Test
    fun theVerifiedCallbackReachesTheAppAtItsStartAndWhileItRuns() {
        // The verified link both at launch and while the app runs.
        val scenario = start("replica://auth/verified")
        compose.waitForNotice(notices, "Email verified.")
        // Once its notice has passed, the link comes again while the app runs.
        compose.waitFor { app.miniAlerts.state.value == null }
        scenario.deliver("replica://auth/verified")
        // Two separate "Email verified." notices, one per delivery.
        compose.waitFor { notices.count { it == "Email verified." } == 2 }
    }

    @Test
    fun aGoogleAccountOnThePhoneSignsUpAndIsAskedForAProfile() {
        // A pair of email and name stands for the account on the phone; null means there is none.
        CredentialServiceStandIn.account = "pendo@example.com" to "Pendo Mushi"
        start()
        compose.skipIntro()
        compose.agree()
        compose.waitForText("Use browser instead")
        compose.tap("Continue with Google")
        compose.waitForText("Make it yours")
        assertTrue(state.user("pendo@example.com")!!.profileRequired)
    }

    @Test
    fun withoutAGoogleAccountThePhoneSaysSoAndTheBrowserSignsIn() {
        CredentialServiceStandIn.account = null
        state.addUser("Halima Ngowi", "halima@example.com", "+255712345685", "halima-secret-1")
        start()
        compose.skipIntro()
        compose.agree()
        compose.waitForText("Use browser instead")
        compose.tap("Continue with Google")
        compose.waitForText("Google account selection is unavailable.")
        compose.tap("Use browser instead")
        // Waits for the browser intent; its last path segment is the page id the stub completes
        // the sign-in with.
        compose.waitFor(5_000) { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val page = shadowOf(app).nextStartedActivity.data!!
        state.completeGoogleBrowser(page.lastPathSegment!!, "halima@example.com", "Halima Ngowi")
        compose.waitForText("No chats yet.", 15_000)
    }

    @Test
    fun aNewGoogleUserChoosesNamesAndAUsername() {
        // A Google-created user signed in before launch goes straight to the profile screen.
        StubBackend.signedIn(state.googleUser("faraji@example.com", "Faraji"))
        start()
        compose.waitForText("Make it yours")
        compose.type("First name", "Faraji")
        compose.type("Last name", "Mussa")
        compose.tap("Continue")
        compose.type("Username", "Faraji_M")
        compose.tap("Save profile")
        // The account has no phone yet: that is asked next.
        compose.waitForText("Add your phone")
        // The username is stored in lower case.
        assertEquals("faraji_m", state.user("faraji@example.com")!!.username)
    }

    @Test
    fun anAccountWithoutAPhoneAddsOne() {
        // The empty phone string is what sends the launch to the phone step.
        StubBackend.signedIn(state.addUser("Upendo Minja", "upendo@example.com", "", "upendo-secret-1"))
        start()
        compose.waitForText("Add your phone")
        compose.type("Phone · with country code", "+255712345686")
        compose.tap("Continue")
        compose.waitForText("No chats yet.")
        assertEquals("+255712345686", state.user("upendo@example.com")!!.phone)
    }

    @Test
    fun theTermsOpenFromTheConsentAndTheLanguageMenuChangesTheWords() {
        start()
        compose.skipIntro()
        // Clicks the consent text's link tagged "terms".
        compose.onNodeWithText("I agree to Ciao’s", substring = true).performFirstLinkClick { (it.item as LinkAnnotation.Clickable).tag == "terms" }
        compose.waitForText("Terms & privacy")
        compose.waitForText("Your account")
        Espresso.pressBack()
        compose.tap("Language")
        compose.onNodeWithText("Kiswahili").performClick()
        compose.waitForText("Karibu Ciao")
        // Returns the app to English after the switch to Kiswahili.
        UiLanguages.choose(app, "en")
    }

    @Test
    fun aSavedAccountIsSwitchedToFromSettings() {
        // The other account is signed in and saved first, then replaced by the current user's
        // sign-in.
        val other = state.addUser("Zuhura Omari", "zuhura@example.com", "+255712345687", "zuhura-secret-1")
        val session = StubBackend.signedIn(other)
        session.accounts.remember(session.activeAccount(state.json(other)))
        val me = state.addUser("Idrisa Mfinanga", "idrisa@example.com", "+255712345688", "idrisa-secret-1")
        StubBackend.signedIn(me)
        start()
        compose.tap("Settings")
        compose.tap("Switch account")
        compose.tap("Zuhura Omari")
        // Waits for the restarted activity that carries the switch flag.
        compose.waitFor(10_000) { shadowOf(app).peekNextStartedActivity()?.getBooleanExtra("account_switched", false) == true }
        assertEquals(other.id, session.userId)
        // The account switched away from stays in the saved list.
        assertTrue(session.accounts.list().any { it.owner == me.id })
    }

    @Test
    fun addingAnAccountSignsOutToTheFormAndKeepsTheWayBack() {
        val me = state.addUser("Amani Kisanga", "amani@example.com", "+255712345689", "amani-secret-1")
        val session = StubBackend.signedIn(me)
        start()
        compose.tap("Settings")
        compose.tap("Switch account")
        compose.tap("Add account")
        // Adding an account clears the token but keeps the current user as the owner to return to.
        compose.waitFor(10_000) { session.token == null }
        assertEquals(me.id, session.accounts.returnOwner())
        // The screen starts again on the form, where Cancel returns to the saved account.
        start()
        compose.tap("Choose a saved account")
        compose.tap("Cancel")
        compose.waitFor { session.userId == me.id && session.token != null }
    }

    @Test
    fun aSixthAccountAndASwitchDuringACallAreRefused() {
        // Four saved accounts plus the signed-in one make five, so adding another is refused.
        val session = StubBackend.signedIn(state.addUser("Fatuma Kileo", "fatuma@example.com", "+255712345694", "fatuma-secret-1"))
        (1..4).forEach { n ->
            val user = state.addUser("Saved Person$n", "saved$n@example.com", "+25571234570$n", "saved-secret-$n")
            StubBackend.signedIn(user)
            session.accounts.remember(session.activeAccount(state.json(user)))
        }
        // Signs the main user back in after the loop's sign-ins.
        StubBackend.signedIn(state.user("fatuma@example.com")!!)
        val scenario = start()
        compose.tap("Settings")
        // The signed-in account is counted once it has loaded.
        compose.waitForText("Fatuma Kileo")
        compose.tap("Switch account")
        compose.tap("Add account")
        compose.waitForNotice(notices, "Remove a saved account before adding another.")
        // Setting any incoming call in the inbox state is enough to block a switch.
        scenario.onActivity { ViewModelProvider(it)[InboxModel::class.java].mutable.update { it.copy(incoming = JSONObject()) } }
        compose.tap("Saved Person1")
        compose.waitForNotice(notices, "Finish or decline the call before changing accounts.")
        assertEquals(state.user("fatuma@example.com")!!.id, session.userId)
    }

    @Test
    fun aSavedAccountIsSignedOutOfThisPhone() {
        val other = state.addUser("Bahati Laizer", "bahati@example.com", "+255712345690", "bahati-secret-1")
        val session = StubBackend.signedIn(other)
        // The token is kept before the next sign-in replaces it, so its removal from the server
        // can be checked.
        val otherToken = session.token
        session.accounts.remember(session.activeAccount(state.json(other)))
        StubBackend.signedIn(state.addUser("Chausiku Ndege", "chausiku@example.com", "+255712345691", "chausiku-secret-1"))
        start()
        compose.tap("Settings")
        compose.tap("Switch account")
        compose.onNode(hasContentDescription("Sign out Bahati Laizer")).performClick()
        compose.tap("Sign out")
        compose.waitFor(10_000) { session.accounts.list().none { it.owner == other.id } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Bahati Laizer").fetchSemanticsNodes().isEmpty() }
        assertTrue(otherToken !in state.tokens)
    }

    @Test
    fun revokedAccessSignsOutWithANotice() {
        val me = state.addUser("Daudi Massawe", "daudi@example.com", "+255712345692", "daudi-secret-1")
        state.addConversation("Site visit", listOf("daudi@example.com"))
        StubBackend.signedIn(me)
        start()
        compose.waitForText("Site visit")
        // The server revokes once the app listens on its channel.
        compose.waitFor(10_000) { synchronized(state) { state.listeners.values.any { "private-user.${me.id}" in it.channels } } }
        state.revoke(me.id)
        compose.waitForNotice(notices, "Access revoked. Sign in again.")
        compose.waitForText("Email or Ciao ID")
        assertEquals(null, app.session.token)
    }

    @Test
    fun aRequestRefusedAsRevokedSignsOut() {
        val me = state.addUser("Grace Shirima", "grace@example.com", "+255712345695", "grace-secret-1")
        StubBackend.signedIn(me)
        // Revoked while the app was away: its first request hears it.
        state.revoke(me.id)
        start()
        compose.waitForNotice(notices, "Access revoked. Sign in again.")
        compose.waitFor { app.session.token == null && app.session.userId == 0 }
    }

    @Test
    fun theSecurityCheckupCountsItsChecksAndOpensASection() {
        val me = state.addUser("Eliya Urio", "eliya@example.com", "+255712345693", "eliya-secret-1")
        me.twoFactor = true
        StubBackend.signedIn(me)
        val scenario = start()
        compose.tap("Settings")
        compose.waitForText("Your security checkup")
        // Two-step and one signed-in device are ready; the email is not verified and the phone's
        // permissions are not given.
        compose.waitForText("2 of 6 checks ready")
        compose.tap("Two-step verification")
        compose.waitForText("Account security")
        // The account's settings are kept out of screenshots only while they show.
        fun secure(): Boolean {
            var flags = 0
            scenario.onActivity { flags = it.window.attributes.flags }
            return flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        }
        assertTrue(secure())
        compose.tap("Inbox")
        compose.waitFor { !secure() }
    }
}

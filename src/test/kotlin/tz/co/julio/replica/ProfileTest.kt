/*
 * Drives MainActivity against the stub server through the profile card, message reports, a
 * person's own name for a contact and invitation codes, then checks what the stub's state
 * recorded. Each test adds its own users to the stub server's state, signs one in and launches the
 * activity. Screen steps and server checks meet through that shared state. Steps wait on visible
 * text or on state changes, because loads and saves finish off the test thread. Some reads of the
 * stub's collections are taken under synchronized(state), the same lock openCard holds to keep a
 * server answer back.
 */
package tz.co.julio.replica

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tz.co.julio.replica.stubs.server.StubState

/** The profile card, reports, a person's name for oneself and invitation codes, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Init blocks and property initializers run in the order written, so the stub device is set up
     * and the server property is read before the fields below take its state; the bare server read
     * is there only for that effect.
     */
    init {
        StubBackend.device()
        StubBackend.server
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    private val notices = app.notices()
    /**
     * nanoTime in base 36 gives a short suffix for emails and chat titles, so this class's users
     * and chats are told apart from others already in the stub state.
     */
    private val tag = System.nanoTime().toString(36)

    private fun user(name: String) = state.addUser(name, "${name.substringBefore(' ').lowercase()}.$tag@profile.example", "+255713000000", "profile-secret-1")

    private fun start(me: StubState.User): ActivityScenario<MainActivity> {
        StubBackend.signedIn(me)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Reaches the card through Settings and the checkup, then opens it with the server held back
     * until the form shows.
     */
    private fun openCard() {
        compose.tap("Settings")
        // The checkup's recovery email check opens the Profile section.
        compose.tap("Recovery email")
        // The card loads as its sheet opens. On a phone both run on the main thread; here the load
        // resumes on another, so the server answers once the sheet shows, lest the sheet miss it.
        synchronized(state) {
            compose.tap("Your profile card")
            // Waiting for the form's text inside the lock keeps the server from answering until
            // the sheet is on screen.
            compose.waitForText("Everything here is optional.")
        }
    }

    @Test
    fun theProfileCardSavesItsDetailsAndAnUploadedBanner() {
        // The server side gets the profile-cover extra here; the phone's copy is set in the model
        // just below.
        val me = user("Rehema Mollel").also { it.extras += "profile-cover" }
        val scenario = start(me)
        // The banner upload is a Sparks extra.
        scenario.onActivity { activity ->
            ViewModelProvider(activity)[InboxModel::class.java].mutable.update { it.copy(extras = JSONObject().put("profile-cover", JSONObject().put("enabled", true))) }
        }
        openCard()
        compose.waitForText("Bio")
        compose.type("Bio", "Baker in Arusha")
        compose.tap("Show bio")
        compose.tap("Upload profile banner")
        // The photo picker hands back the chosen photo.
        val photo = File(app.cacheDir, "banner.jpg").apply { writeBytes(ByteArray(3000) { (it * 7).toByte() }) }
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        compose.waitForText("Change profile banner")
        compose.tap("Save profile card")
        // Saving ends off the test thread, so the test polls the stub user until a card is stored.
        compose.waitFor { me.card != null }
        // single fails unless exactly one library entry belongs to this user, so this also checks
        // the banner was uploaded once; the entry's second part holds the bytes and the id that
        // the card refers to.
        val banner = synchronized(state) { state.library.values.single { it.first == me.id }.second }
        assertArrayEquals(photo.readBytes(), banner.bytes)
        assertEquals("Baker in Arusha", me.card!!.getString("bio"))
        assertEquals(banner.id, me.card!!.getString("banner_resource"))
        // Only bio was switched to shown, so shared lists only that field.
        assertEquals("[\"bio\"]", me.card!!.getJSONArray("shared").toString())
    }

    @Test
    fun theSavedCardLoadsAndAFourthLinkIsRefused() {
        val me = user("Tumaini Kweka")
        me.card = JSONObject().put("bio", "Potter").put("links", JSONArray(listOf("a.example", "b.example", "c.example")))
        start(me)
        openCard()
        compose.waitForText("Potter")
        // Without the extra there is no banner upload, and three links are the most.
        compose.onNode(hasText("Upload profile banner")).assertDoesNotExist()
        // Each line is one link, so four lines ask for a fourth.
        compose.onNode(hasSetTextAction() and hasText("Social links")).performTextReplacement("a.example\nb.example\nc.example\nd.example")
        compose.tap("Save profile card")
        compose.waitForText("Up to 3 links.")
        // The refused save leaves the stored card with its three links.
        assertEquals(3, me.card!!.getJSONArray("links").length())
    }

    @Test
    fun aMessageIsReportedOnceWhileItsReportIsOpen() {
        val me = user("Upendo Swai")
        val friend = user("Kassim Juma")
        val chat = state.addConversation("Market $tag", listOf(me.email, friend.email))
        state.addMessage(chat, friend.email, "Buy cheap gold now")
        start(me)
        compose.tap("Market $tag")
        compose.waitForComposer()
        fun report() {
            // Requiring a long-click action matches the message bubble and not other nodes with
            // the same words.
            val bubble = hasText("Buy cheap gold now") and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
            compose.waitUntil(10_000) { compose.onAllNodes(bubble).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(bubble).performTouchInput { longClick() }
            compose.tap("More actions")
            compose.tap("Report message")
            compose.type("Reason", "A scam offer")
            compose.tap("Include this message for review")
            compose.tap("Submit report")
        }
        report()
        compose.waitForNotice(notices, "Report submitted. Thank you.")
        // single fails if this user has no report or more than one.
        assertEquals("A scam offer", state.reports.single { it.getInt("user_id") == me.id }.getString("description"))
        // A second report of the same message is refused while the first is open.
        report()
        compose.waitForNotice(notices, "You already have an open report for this item.")
        assertEquals(1, state.reports.count { it.getInt("user_id") == me.id })
    }

    @Test
    fun aPersonIsRenamedForThisAccountOnly() {
        val me = user("Faraja Minja")
        val friend = user("Omari Bakari")
        // An untitled chat between the two; the next taps find it by the friend's name.
        state.addMessage(state.addConversation("", listOf(me.email, friend.email)), friend.email, "Karibu")
        start(me)
        compose.tap("Omari Bakari")
        compose.waitForComposer()
        val rename = hasContentDescription("Set your own name for this contact")
        compose.waitUntil(10_000) { compose.onAllNodes(rename).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(rename).performClick()
        compose.type("My name for this contact", "Omari from church")
        compose.tap("Save")
        // The server keeps the name in my names map, under the friend's id.
        compose.waitFor { me.names[friend.id] == "Omari from church" }
        // The dialog closes on the name, which the header now shows.
        compose.waitUntil { compose.onAllNodes(hasText("Name this contact")).fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasText("Omari from church")).assertExists()
        // The chat list names them so too; their own name stays.
        compose.onNode(hasContentDescription("Back")).performClick()
        compose.waitForText("Omari from church")
        assertEquals("Omari Bakari", friend.name)
    }

    @Test
    fun anInvitationCodeIsSharedAndAnotherRedeemedOnce() {
        val me = user("Zawadi Lyimo").apply { emailVerified = true }
        // The friend holds ABCDEFGH2345; pasting abcd-efgh-2345 claims it, because dropping the
        // hyphens and upper-casing gives the same code.
        val friend = user("Nuru Temba").apply { invitation = "ABCDEFGH2345" }
        start(me)
        compose.tap("Settings")
        compose.tap("Invite & earn Sparks")
        // The code appears on the server only after the invite screen opens, so the test waits for
        // it before looking for it on screen.
        compose.waitFor { me.invitation.isNotEmpty() }
        compose.waitForText(me.invitation)
        compose.tap("Copy code")
        compose.waitForText("Invitation code copied")
        assertEquals(me.invitation, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        compose.tap("Invite")
        // Invite starts a chooser, which carries the share intent in EXTRA_INTENT; that intent's
        // text must contain the code.
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains(me.invitation))
        // One's own code is refused; a pasted code is cleaned of its separators.
        val code = hasSetTextAction() and hasText("Invitation code")
        compose.onNode(code).performTextReplacement(me.invitation)
        compose.tap("Claim 5 Sparks")
        compose.waitForText("This is your own invitation code.")
        compose.onNode(code).performTextReplacement("abcd-efgh-2345")
        compose.tap("Claim 5 Sparks")
        compose.waitForText("Your invitation reward has been claimed.")
        // Both sides get 5 Sparks, and the user recorded as invited by the friend is me.
        assertEquals(listOf(5, 5, me.id), listOf(me.sparks, friend.sparks, state.users.single { it.invitedBy == friend.id }.id))
    }
}

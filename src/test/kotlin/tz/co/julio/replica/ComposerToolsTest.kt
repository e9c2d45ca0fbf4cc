/*
 * Drives the composer's Tools sheet end to end under Robolectric. Each test adds users, a
 * conversation and a message to the shared StubBackend server state, signs one user in and
 * launches MainActivity. It then taps through the UI and checks either the server's records or the
 * composer's text. openChat builds that setup and returns the account and chat, so tests can read
 * drafts and scheduled rows. tool opens an entry from the sheet, and composerHolds waits for an
 * editable field with given text. The last test calls MessageSchedulePolicy directly, without the
 * UI.
 */
package tz.co.julio.replica

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tz.co.julio.replica.stubs.server.StubState

/** The composer tools of an open chat, each from the app's start against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class ComposerToolsTest {
    /**
     * Kotlin runs init blocks and property initialisers in declaration order, so this runs before
     * the rule and before state and app are read below. The bare StubBackend.server expression
     * only reads the property, so whatever its first access does happens here.
     */
    init {
        StubBackend.device()
        StubBackend.server
    }

    /**
     * The empty rule attaches to no activity itself; each test launches MainActivity through
     * ActivityScenario, and the rule finds that content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    /**
     * Passed to waitForNotice to wait for the short messages the app shows after a save or load.
     */
    private val notices = app.notices()

    // Signs in a new account holding the given Sparks extras and opens its chat with a friend.
    private fun openChat(name: String, vararg extras: String, organisers: List<JSONObject> = emptyList()): Pair<StubState.User, StubState.Conversation> {
        // Derives both addresses from the display name, so each test's name gives it accounts and
        // a chat title of its own. For example, Neema Mrema becomes neema.mrema before the domain,
        // and the friend's address puts friend. in front.
        val email = name.lowercase().replace(' ', '.') + "@example.com"
        // The extras are set on the user before sign-in, and the organisers seed the quick
        // replies. Without the extras the tools are hidden, as the bookmarks-only test shows.
        val me = state.addUser(name, email, "+255700000000", "composer-secret-1").also { it.extras += extras; it.organisers += organisers }
        state.addUser("Friend of $name", "friend.$email", "+255700000001", "composer-secret-1")
        val chat = state.addConversation("$name's plans", listOf(email, "friend.$email"))
        // A message from the friend gives the chat a last message, which the list row also shows.
        state.addMessage(chat, "friend.$email", "Are we still on?")
        // Signed in before the launch so that MainActivity starts with this account.
        StubBackend.signedIn(me)
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        compose.tap("$name's plans")
        // The list's row shows the last message too: the composer tells the chat is open.
        composerHolds("Message")
        return me to chat
    }

    // A tool from the composer's Tools sheet; the composer shows some of them as its own buttons too.
    private fun tool(name: String) {
        compose.tap("Tools")
        // Limiting the match to nodes inside a dialog keeps the tap off a composer button with the
        // same text, such as Schedule.
        val entry = hasText(name) and hasAnyAncestor(isDialog())
        compose.waitFor { compose.onAllNodes(entry).fetchSemanticsNodes().isNotEmpty() }
        // performScrollTo throws for an entry with no scrollable parent; runCatching drops that
        // failure so the click still happens.
        compose.onNode(entry).apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Only nodes with a set-text action count, so a bubble or list row with the same text does not
     * satisfy the wait. The wait lasts up to 10 seconds.
     */
    private fun composerHolds(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasSetTextAction() and hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aChosenQuickReplyGoesIntoTheComposer() {
        // The reply's name, shown in the list, differs from its body, so finding the body in the
        // composer proves the body and not the name was inserted.
        openChat("Neema Mrema", "quick-replies", organisers = listOf(JSONObject().put("id", 1).put("kind", "reply").put("name", "On my way")
            .put("data", JSONObject().put("body", "On my way, see you soon."))))
        tool("Quick replies")
        compose.tap("On my way")
        composerHolds("On my way, see you soon.")
    }

    @Test
    fun theCloudDraftSavesTheComposerAndLoadsAnotherDevicesText() {
        val (me, chat) = openChat("Baraka Shirima", "draft-sync")
        compose.type("Message", "Meet at noon")
        tool("Cloud draft")
        compose.tap("Save this chat to cloud")
        compose.tap("Confirm save")
        compose.waitForNotice(notices, "Draft saved.")
        // Reads the stub's draft record for this user, showing that the save reached the server.
        assertEquals("Meet at noon", chat.drafts.getValue(me.id).body)
        // Another device saves over it; loading brings that text into the composer.
        chat.drafts.getValue(me.id).apply { body = "From the laptop"; revision++ }
        tool("Cloud draft")
        compose.waitForText("Revision 2")
        compose.tap("Confirm load")
        compose.waitForNotice(notices, "Cloud draft loaded into composer.")
        composerHolds("From the laptop")
    }

    @Test
    fun aScheduledMessageIsListedAndCanBeCancelled() {
        val (me, chat) = openChat("Rehema Lyimo", "scheduled-messages")
        compose.type("Message", "Happy birthday!")
        tool("Schedule")
        compose.waitForText("Schedule message")
        compose.tap("Schedule")
        compose.waitForText("Cancel scheduled message")
        // single fails if the tap made no row or more than one row for this user.
        val row = state.scheduled.single { it.user == me.id }
        assertEquals(chat, row.conversation)
        assertEquals("Happy birthday!", row.body)
        // The first choice is five minutes ahead, whole minutes.
        assertTrue(row.sendAt.isAfter(Instant.now().plusSeconds(200)))
        compose.tap("Cancel scheduled message")
        compose.waitForText("No scheduled messages.")
        assertTrue(state.scheduled.none { it.user == me.id })
    }

    @Test
    fun withoutTheExtrasTheToolsOfferOnlyBookmarks() {
        openChat("Tumaini Kessy")
        compose.tap("Tools")
        compose.waitForText("Bookmarks")
        // Searches all nodes, not only the dialog, so none of the three tools may appear anywhere
        // on screen.
        listOf("Quick replies", "Cloud draft", "Schedule").forEach { assertTrue(compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isEmpty()) }
    }

    @Test
    fun overLongTextIsNeitherScheduledNorSavedAndAChangedSessionSavesNothing() {
        val (me, chat) = openChat("Zawadi Massawe", "draft-sync", "scheduled-messages")
        // 8001 characters is one over the 8000-character limit that both error texts name.
        compose.type("Message", "a".repeat(8001))
        tool("Schedule")
        compose.waitForText("Schedule message")
        compose.tap("Schedule")
        compose.waitForText("Keep your message within 8000 characters.")
        assertTrue(state.scheduled.none { it.user == me.id })
        compose.tap("Close")
        tool("Cloud draft")
        compose.tap("Save this chat to cloud")
        compose.tap("Confirm save")
        compose.waitForText("Keep your draft within 8000 characters.")
        // Revision still 0 shows the refused save wrote nothing.
        assertEquals(0, chat.drafts.getValue(me.id).revision)
        compose.tap("Close")
        // The account signs in again elsewhere in the app: a dialog opened before saves nothing.
        tool("Cloud draft")
        compose.waitForText("Revision 0")
        // Replacing the session token with a fresh sign-in's while the dialog is open changes the
        // session underneath it.
        app.session.token = state.signIn(me).getString("token")
        compose.tap("Save this chat to cloud")
        compose.tap("Confirm save")
        // No notice is expected here, so the test waits for idle instead; revision 0 afterwards
        // shows nothing was written.
        compose.waitForIdle()
        assertEquals(0, chat.drafts.getValue(me.id).revision)
    }

    @Test
    fun scheduleTimesKeepToTheirLimitsAndSkipClockChanges() {
        val now = Instant.parse("2026-03-01T10:02:30Z")
        // Five minutes after 10:02:30 is 10:07:30, and rounding up to the next whole minute gives
        // 10:08:00.
        assertEquals(Instant.parse("2026-03-01T10:08:00Z"), MessageSchedulePolicy.soon(now))
        // 60 seconds ahead is refused while 61 is accepted. At the top end, exactly 30 days
        // (2,592,000 seconds) is accepted and one second more is refused.
        assertNotNull(MessageSchedulePolicy.error(now.plusSeconds(60), now))
        assertTrue(MessageSchedulePolicy.isSchedulable(now.plusSeconds(61), now))
        assertTrue(MessageSchedulePolicy.isSchedulable(now.plusSeconds(30L * 24 * 3600), now))
        assertNotNull(MessageSchedulePolicy.error(now.plusSeconds(30L * 24 * 3600 + 1), now))
        // 02:30 does not exist in New York on 8 March 2026; 01:30 on 1 November happens twice.
        val york = ZoneId.of("America/New_York")
        // A local time the zone skips at the clock change gives null rather than a shifted
        // instant.
        assertNull(MessageSchedulePolicy.local(LocalDate.of(2026, 3, 8), 2, 30, york))
        // For a local time that occurs twice, the expected instant is the earlier one, at the
        // summer offset of four hours behind UTC.
        assertEquals(Instant.parse("2026-11-01T05:30:00Z"), MessageSchedulePolicy.local(LocalDate.of(2026, 11, 1), 1, 30, york))
    }
}

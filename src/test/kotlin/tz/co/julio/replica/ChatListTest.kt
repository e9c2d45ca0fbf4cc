/*
 * Exercises the chat list from the app's start against the stub backend. Most tests seed people
 * and conversations, sign in, launch MainActivity and act on the list through Compose. They then
 * check the server's records of archive, delete, mute and new chats. Two steps write to
 * app.history directly, so the list is seen reading what the phone keeps. The last two tests call
 * the list's helpers for folders, ordering and swipes directly with JSON and numbers, with no
 * screen.
 */
package tz.co.julio.replica

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tz.co.julio.replica.stubs.server.StubState

/** The chat list's jobs, each from the app's start against the stub backend, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class ChatListTest {
    /**
     * Declared before the properties, so device and server setup runs before they read
     * server.state and the application.
     */
    init {
        StubBackend.device()
        StubBackend.server
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    private val notices = app.notices()

    private fun person(name: String) = state.addUser(name, "${name.lowercase().replace(' ', '.')}.${state.users.size}@example.com", "+255712340000", "list-secret-1")

    // Signed in as the user (and with what the phone keeps for them), the list shows the chat.
    private fun start(me: StubState.User, chat: String, kept: () -> Unit = {}) {
        // kept runs after sign-in but before launch, so what it stores for this user is there when
        // the list first loads.
        StubBackend.signedIn(me)
        kept()
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        compose.waitForText(chat)
    }

    /**
     * Waits up to ten seconds for no node to show this text; waitUntil throws if it still shows.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * A Back button appearing is the sign that a thread replaced the list.
     */
    private fun threadOpen() = compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Back")).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aPinnedChatComesFirstWithItsDraftAndATapOpensAChat() {
        val me = person("Neema Said")
        val friend = person("Baraka Ali")
        val club = state.addConversation("Book club", listOf(me.email, friend.email))
        val football = state.addConversation("Football", listOf(me.email, friend.email))
        state.addMessage(football, friend.email, "Kickoff at six")
        me.pinned += club.id
        // The draft is saved under the club's composer key for this user only; the list shows it
        // on the club's row.
        start(me, "Football") { runBlocking { app.history.save(composerDraftKey("data", club.id), JSONObject().put("body", "Next week we read"), me.id) } }
        compose.waitForText("Draft · Next week we read")
        // A smaller top edge is higher on screen, so the pinned chat sits above the one with the
        // newer message.
        fun top(text: String) = compose.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("Book club") < top("Football"))
        compose.tap("Football")
        threadOpen()
    }

    @Test
    fun theListThisPhoneKeepsShowsAsItChanges() {
        val me = person("Upendo Kweka")
        state.addConversation("Harbour", listOf(me.email))
        start(me, "Harbour")
        // A background sync stores a newer list; the screen shows it without asking the server.
        val stored = JSONObject().put("conversations", JSONArray().put(JSONObject().put("id", "01JCACHEDCHAT0000000000000").put("name", "Ferry times")))
        runBlocking { app.history.save("list", stored, me.id) }
        compose.waitForText("Ferry times")
    }

    @Test
    fun aFolderChipFiltersTheChatsAndAMessageFoundAcrossChatsOpensItsChat() {
        val me = person("Halima Musa")
        val friend = person("Said Kombo")
        val family = state.addConversation("Family", listOf(me.email, friend.email))
        val work = state.addConversation("Work", listOf(me.email, friend.email))
        state.addMessage(work, friend.email, "Lunch at noon?")
        // Both extras are needed: one for folder chips, the other for searching messages across
        // chats.
        me.extras += listOf("chat-folders", "cross-chat-search")
        // A manual folder named Home that lists only Family, so selecting it hides Work.
        me.organisers += JSONObject().put("id", 7).put("kind", "folder").put("name", "Home")
            .put("data", JSONObject().put("rule", "manual").put("conversations", JSONArray().put(family.id)))
        start(me, "Work")
        compose.tap("Home")
        gone("Work")
        compose.onNodeWithText("Family", substring = true).assertExists()
        compose.tap("All")
        compose.type("Search chats", "lunch")
        compose.tap("Search messages")
        compose.tap("Lunch at noon?")
        threadOpen()
        compose.waitForText("Work")
    }

    @Test
    fun swipingLeftArchivesAChatAndSwipingRightDeletesItOnceConfirmed() {
        val me = person("Tumaini Mollel")
        val kept = state.addConversation("Old plans", listOf(me.email))
        val dropped = state.addConversation("Spam", listOf(me.email))
        start(me, "Old plans")
        compose.onNodeWithText("Old plans", substring = true).performTouchInput { swipeLeft() }
        gone("Old plans")
        // The swipe has to reach the server, not only hide the row.
        compose.waitFor { synchronized(state) { kept.id in me.archived } }
        compose.onNodeWithText("Spam", substring = true).performTouchInput { swipeRight() }
        compose.tap("Delete")
        gone("Spam")
        compose.waitFor { synchronized(state) { dropped.id in me.deleted } }
    }

    @Test
    fun aLongPressMutesAChatForEightHours() {
        val me = person("Grace Nnko")
        val chat = state.addConversation("Choir", listOf(me.email))
        start(me, "Choir")
        compose.onNodeWithText("Choir", substring = true).performTouchInput { longClick() }
        compose.tap("Mute for 8 hours")
        compose.waitFor { me.muted.containsKey(chat.id) }
        // 28_800 seconds is eight hours, and the 60-second tolerance covers the time between the
        // tap and this check.
        assertEquals((state.now().epochSecond + 28_800).toDouble(), me.muted.getValue(chat.id).toDouble(), 60.0)
    }

    @Test
    fun aNewChatWithACiaoIdOpensAndAnUnknownIdIsRefused() {
        val me = person("Rose Kimaro")
        val friend = person("Peter Urio")
        state.addConversation("Neighbours", listOf(me.email))
        start(me, "Neighbours")
        compose.onNode(hasContentDescription("New chat")).performClick()
        // An ID nobody has is refused with a notice, and no chat is opened.
        compose.type("Ciao IDs, separated by commas", "nobody9999")
        compose.tap("Start chat")
        compose.waitForNotice(notices, "No one has this ID.")
        compose.onNode(hasContentDescription("New chat")).performClick()
        compose.type("Ciao IDs, separated by commas", friend.replicaId)
        compose.tap("Start chat")
        threadOpen()
        compose.waitForText("Peter Urio")
        // A chat started by ID has no title, and its members are exactly the two people.
        assertTrue(state.conversations.any { it.title.isEmpty() && it.members.toSet() == setOf(me.id, friend.id) })
    }

    @Test
    fun foldersMatchByRuleAndOrderPutsPinnedChatsFirst() {
        fun chat(id: String, type: String = "direct", unread: Int = 0, pinned: Boolean = false, at: String = "") =
            JSONObject().put("id", id).put("type", type).put("unread", unread).put("pinned", pinned).put("last_message_at", at)
        fun folder(rule: String, vararg ids: String) = JSONObject().put("data", JSONObject().put("rule", rule).put("conversations", JSONArray(ids)))
        val direct = chat("A", unread = 2)
        val group = chat("B", "group")
        // Read from the asserts: a null folder matches every chat, while a folder without a rule
        // matches none.
        assertTrue(matchesFolder(group, null))
        assertFalse(matchesFolder(direct, JSONObject()))
        assertTrue(matchesFolder(direct, folder("direct")) && !matchesFolder(group, folder("direct")))
        assertTrue(matchesFolder(group, folder("group")))
        assertTrue(matchesFolder(direct, folder("unread")) && !matchesFolder(group, folder("unread")))
        assertTrue(matchesFolder(group, folder("manual", "B")) && !matchesFolder(direct, folder("manual", "B")))
        val order = orderedConversations(listOf(
            chat("old", at = "2024-01-01T10:00:00Z"), chat("unknown", at = "soon"),
            chat("pinned", pinned = true, at = "2023-01-01T10:00:00Z"), chat("new", at = "2024-05-01T10:00:00Z"),
        ))
        // The pinned chat leads despite its older date, the rest go newest first, and "soon"
        // cannot be read as a date, so it falls to the end.
        assertEquals(listOf("pinned", "new", "old", "unknown"), order.map { it.optString("id") })
    }

    @Test
    fun swipeSettingsNameOnlyKnownActionsAndTheirWashIsCapped() {
        // An unknown action has an empty label.
        assertEquals("", swipeActionLabel("explode"))
        assertEquals(0f, swipeRevealAlpha(true, "explode", 200f, 100f))
        assertEquals(0f, swipeRevealAlpha(false, "archive", 200f, 100f))
        assertEquals(0f, swipeRevealAlpha(true, "archive", 200f, 0f))
        // From the asserts: the wash is zero when disabled, for an unknown action or for a zero
        // width. A leftward offset of 50 on a width of 100 gives 0.06, and 500 on 100 is capped at
        // 0.16.
        assertEquals(0.06f, swipeRevealAlpha(true, "archive", -50f, 100f), 0.0001f)
        assertEquals(0.16f, swipeRevealAlpha(true, "delete", 500f, 100f))
        // With a threshold of 64: 64 gives 1, -70 gives -1, and 63.9 and NaN give 0, so only
        // reaching the threshold counts.
        assertEquals(listOf(1, -1, 0, 0), listOf(64f, -70f, 63.9f, Float.NaN).map { swipeDirection(it, 64f) })
    }
}

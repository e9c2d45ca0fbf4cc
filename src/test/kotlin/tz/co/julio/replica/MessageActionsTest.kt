/*
 * Exercises message actions through the UI against the stub server and checks the server's state
 * afterwards: reacting, deleting with and without undo, editing, forwarding with a five-chat
 * limit, translating, and a reaction from another member arriving live. A second class checks the
 * same rules as plain functions: which actions a message offers, the edit window, which reaction
 * events burst, and how a translation joins a draft. In the UI class, construction runs in
 * declaration order: the device is set up, users, chat and two messages are seeded and the user is
 * signed in, and only after that is the compose rule created, which launches the main activity.
 */
package tz.co.julio.replica

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tz.co.julio.replica.stubs.server.StubState

@RunWith(RobolectricTestRunner::class)
class MessageActionsTest {
    init {
        StubBackend.device()
    }

    private val state = StubBackend.server.state
    /**
     * Base-36 nanoseconds give each test instance a fresh suffix for its emails and chat titles in
     * the shared stub state.
     */
    private val tag = System.nanoTime().toString(36)
    private lateinit var me: StubState.User
    private lateinit var friend: StubState.User
    private lateinit var chat: StubState.Conversation

    /**
     * Runs after state and tag are initialized and before the rule below exists, so the activity
     * launched by the rule finds a signed-in user and a chat with two messages.
     */
    init {
        me = state.addUser("Neema Mushi", "neema.$tag@example.com", "+255712000001", "neema-secret-1")
        friend = state.addUser("Baraka Said", "baraka.$tag@example.com", "+255712000002", "baraka-secret-1")
        chat = state.addConversation("Plans $tag", listOf(me.email, friend.email))
        state.addMessage(chat, friend.email, "Hello friend")
        state.addMessage(chat, me.email, "See you tomorrow")
        StubBackend.signedIn(me)
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    // A long press on the message's bubble in the open chat.
    private fun hold(text: String) {
        // Only the bubble carries a long-click action, so this skips other nodes with the same
        // text, such as the chat list's preview.
        val bubble = hasText(text) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
        compose.waitUntil(10_000) { compose.onAllNodes(bubble).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(bubble).performTouchInput { longClick() }
    }

    private fun openChat() {
        compose.tap("Plans $tag")
        compose.waitForComposer()
    }

    /**
     * Reads the server's copy of the message; null means the server holds no message with that
     * body.
     */
    private fun stored(body: String) = chat.messages.firstOrNull { it.body == body }

    @Test
    fun reactingAndDeletingForEveryoneAfterTheUndoWindow() {
        openChat()
        hold("Hello friend")
        compose.tap(reactionEmoji("love"))
        // Waits until the server records the signed-in user's reaction on the friend's message.
        compose.waitFor { stored("Hello friend")!!.reactions[me.id] == "love" }
        // Undone within the window, the message stays for everyone.
        hold("See you tomorrow")
        compose.tap("More actions")
        compose.tap("Delete")
        compose.tap("Delete for everyone")
        // Undo is tapped before the window runs out, so that deletion must never reach the server;
        // the message showing again confirms the undo.
        compose.tap("Undo")
        compose.waitForText("See you tomorrow")
        hold("See you tomorrow")
        compose.tap("More actions")
        compose.tap("Delete")
        compose.tap("Delete for everyone")
        // The second deletion is left to run out its undo window, hence the longer wait; then the
        // server and the screen must both have lost the message.
        compose.waitFor(20_000) { stored("See you tomorrow") == null }
        compose.waitUntil { compose.onAllNodes(hasText("See you tomorrow")).fetchSemanticsNodes().isEmpty() }
        // The undone deletion was never committed.
        assertEquals(1, state.deletions.values.count { it.getString("conversation_id") == chat.id })
    }

    @Test
    fun editingOwnMessage() {
        openChat()
        hold("See you tomorrow")
        compose.tap("More actions")
        compose.tap("Edit message")
        // The edit field is found as the text-settable node that still holds the old body, and its
        // whole text is replaced.
        compose.onNode(hasSetTextAction() and hasText("See you tomorrow")).performTextReplacement("See you on Friday")
        compose.tap("Save")
        compose.waitForText("See you on Friday")
        // The chat shows the edit at once; the server has it once the request is through.
        compose.waitFor { synchronized(state) { stored("See you on Friday")?.editedAt != null } }
    }

    @Test
    fun forwardingToFiveChatsAtMost() {
        openChat()
        // Six extra chats with the same two members, one more than can be chosen.
        val others = (1..6).map { state.addConversation("Family $it $tag", listOf(me.email, friend.email)) }
        hold("Hello friend")
        compose.tap("Forward")
        compose.waitForText("Family")
        // The sheet opens half way, below which a touch would close it: the list is moved to each chat (its key) and
        // the boxes are ticked by their click action.
        val box = { n: Int ->
            compose.onNode(hasScrollToKeyAction() and hasAnyDescendant(hasText("Family", substring = true))).performScrollToKey(others[n - 1].id)
            compose.onNode(isToggleable() and hasAnyAncestor(hasText("Family $n $tag")))
        }
        (1..5).forEach { box(it).performSemanticsAction(SemanticsActions.OnClick) }
        // A sixth box is disabled, and its click leaves five chosen (the server takes no more).
        box(6).assertIsNotEnabled().performSemanticsAction(SemanticsActions.OnClick)
        // Matched by text and a click action, so the Forward button is picked rather than the
        // sheet's title.
        compose.onNode(hasText("Forward") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Sent to 5 chats")
        // Across the first five chats there must be exactly five messages, each the original body,
        // marked forwarded and sent by the signed-in user; any extra copy would lengthen the list
        // and fail the check.
        assertEquals(List(5) { "Hello friend true ${me.id}" }, others.take(5).flatMap { chat -> chat.messages.map { "${it.body} ${it.forwarded} ${it.sender}" } })
    }

    @Test
    fun translatingAMessage() {
        openChat()
        hold("Hello friend")
        compose.tap("More actions")
        // The server answers once the dialog is drawn (the test harness may resume its load off the main thread).
        synchronized(state) {
            compose.tap("Translate")
            compose.waitForText("Process this text privately")
        }
        compose.tap("English")
        compose.tap("Kiswahili")
        // Several nodes read Translate, so the first clickable one is the button that sends the
        // request.
        compose.onAllNodes(hasText("Translate") and hasClickAction()).onFirst().performClick()
        compose.waitForText("Habari rafiki")
    }

    @Test
    fun anotherMembersReactionBursts() {
        // The activity's own view model, the one the screen uses, so bursts it raises can be
        // observed.
        val model = compose.activity.let { androidx.lifecycle.ViewModelProvider(it)[InboxModel::class.java] }
        val bursts = java.util.concurrent.CopyOnWriteArrayList<String>()
        // The unconfined collector runs on whatever thread emits, hence the thread-safe list; it
        // records each non-null burst.
        CoroutineScope(Dispatchers.Unconfined).launch { model.state.collect { it.reactionBurst?.let(bursts::add) } }
        openChat()
        compose.waitForText("See you tomorrow")
        val mine = stored("See you tomorrow")!!
        // Waits until the app listens on the user's private channel, or the reaction event could
        // be sent before anyone receives it.
        compose.waitFor { synchronized(state) { state.listeners.values.any { "private-user.${me.id}" in it.channels } } }
        // The friend reacts from their own phone.
        val token = state.signIn(friend).getString("token")
        val url = "${StubBackend.server.origin}api/mobile/v1/conversations/${chat.id}/messages/${mine.id}/reactions"
        OkHttpClient().newCall(Request.Builder().url(url).header("Authorization", "Bearer $token")
            .post("""{"reaction":"love"}""".toRequestBody("application/json".toMediaType())).build()).execute().close()
        compose.waitFor { "❤️" in bursts }
        // The reaction must also reach the model's message list: the message with that id gains
        // exactly one reaction.
        compose.waitFor { model.state.value.messages.any { it.optInt("id") == mine.id && it.optJSONArray("reactions")?.length() == 1 } }
    }

}

/** The rules the message actions rest on. */
@RunWith(RobolectricTestRunner::class)
class MessageActionRulesTest {
    @Test
    fun whichActionsAMessageOffers() {
        // A plain text message from user 2, checked below as seen by user 1 (someone else) and by
        // user 2 (its sender).
        val text = JSONObject().put("id", 5).put("sender_id", 2).put("body", "Hi")
        assertEquals(
            setOf(MessageActionId.REPLY, MessageActionId.DELETE, MessageActionId.REPORT, MessageActionId.FORWARD, MessageActionId.BOOKMARK,
                MessageActionId.STICKERS, MessageActionId.COPY, MessageActionId.ASSIST, MessageActionId.TRANSLATE, MessageActionId.REMINDER),
            MessageActionResolver.eligible(text, 1, canPlan = false, canTranscribe = false, canRemind = true),
        )
        // Temporary messages keep reply, delete and report; a queued one (id 0) only copy; one's own no report or reminder.
        assertEquals(setOf(MessageActionId.REPLY, MessageActionId.DELETE, MessageActionId.REPORT),
            MessageActionResolver.eligible(JSONObject(text.toString()).put("fade", JSONObject()), 1, false, false, true))
        assertEquals(setOf(MessageActionId.COPY), MessageActionResolver.eligible(JSONObject(text.toString()).put("id", 0), 1, false, false, true))
        val own = MessageActionResolver.eligible(text, 2, false, false, true)
        assertFalse(MessageActionId.REPORT in own || MessageActionId.REMINDER in own)
        assertTrue(MessageActionId.SELECT in own)
    }

    @Test
    fun theEditWindow() {
        val now = System.currentTimeMillis()
        // Seen messages are editable at 30 seconds but not at 90; unseen ones still are at 90; a
        // creation time of 0 is refused even unseen.
        assertTrue(messageEditAllowed(now - 30_000, now, seen = true))
        assertFalse(messageEditAllowed(now - 90_000, now, seen = true))
        assertTrue(messageEditAllowed(now - 90_000, now, seen = false))
        assertFalse(messageEditAllowed(0, now, seen = false))
        // User 2 is the sender; with no thread, no member has read the message, so at 90 seconds
        // it can still be edited.
        val user = InboxState(user = JSONObject().put("id", 2))
        val message = JSONObject().put("id", 5).put("sender_id", 2).put("sequence", 4).put("created_at", Instant.now().minusSeconds(90).toString())
        assertTrue(canEditMessage(message, user))
        // Read by a member who was there before it: the minute is all there is.
        val read = user.copy(thread = JSONObject().put("members", org.json.JSONArray().put(JSONObject().put("id", 3).put("joined_sequence", 1).put("last_read_sequence", 4))))
        // Member 3 joined at sequence 1 and has read up to 4, the message's own sequence, so it
        // counts as read and the 90-second-old message is past the minute.
        assertFalse(canEditMessage(message, read))
        assertFalse(canEditMessage(JSONObject(message.toString()).put("delivery", "queued"), user))
        assertFalse(canEditMessage(JSONObject(message.toString()).put("sticker_id", "wave"), user))
        // A viewer with id 3 is not the sender, so the edit is refused.
        assertFalse(canEditMessage(message, InboxState(user = JSONObject().put("id", 3))))
    }

    @Test
    fun onlyAnotherMembersReactionInTheOpenChatBursts() = runBlocking {
        val model = InboxModel(ApplicationProvider.getApplicationContext())
        // The open chat is A; events for any other conversation are ignored.
        model.mutable.value = InboxState(active = "A")
        fun event(user: Int, reaction: String, conversation: String = "A") = JSONObject().put("kind", "reaction").put("conversation_id", conversation)
            .put("payload", JSONObject().put("message_id", 9).put("user_id", user).put("reaction", reaction))
        // The user's own reaction and another chat's reaction are both skipped; together with yes,
        // these three events must leave no burst.
        model.handleReactionEvent(event(model.app.session.userId, "love"))
        model.handleReactionEvent(event(77, "love", "B"))
        // Only love, laugh, fire and bravo burst unless the reaction effects extra says every one does.
        model.handleReactionEvent(event(77, "yes"))
        assertNull(model.state.value.reactionBurst)
        model.handleReactionEvent(event(77, "bravo"))
        assertEquals("👏", model.state.value.reactionBurst)
    }

    @Test
    fun aTranslationJoinsTheDraft() {
        // The translation is trimmed and joined to the draft after a newline; a blank draft yields
        // the translation alone.
        assertEquals("Hi\nHabari", translatedDraft("Hi", " Habari "))
        assertEquals("Habari", translatedDraft("  ", "Habari"))
        assertNull(translatedDraft("Hi", "  "))
        // A blank translation gives null, and so does a 7999-character draft whose joined text,
        // 8006 characters, is refused.
        assertNull(translatedDraft("x".repeat(7999), "Habari"))
    }
}

/*
 * Drives the chat screen under Robolectric against the in-process stub server, checking where a
 * disappearing-message rule ends up in the server's stored messages and conversations. Each test
 * seeds users and a direct conversation into the shared StubState, signs in, launches MainActivity
 * and opens the chat through openChat, so openChat must run before model(), send() or anything
 * that touches scenario. Sent messages pass through a WorkManager outbox that only runs once
 * send() marks its constraints met; assertions then poll the stub's records with waitFor. The fade
 * flag both adds the extra to the server user and patches the InboxModel's state, so the sheet
 * offers the richer rules.
 */
package tz.co.julio.replica

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tz.co.julio.replica.stubs.server.StubState

/** Disappearing messages: a lifespan for the next message, a chat's default, collections, the finish, and expiry. */
@RunWith(RobolectricTestRunner::class)
class FadeTest {
    /**
     * Init blocks and property initialisers run in source order, so the device setup here happens
     * before the fields below read the server and the application.
     */
    init {
        StubBackend.device()
    }

    /**
     * An empty rule, because ActivityScenario launches the activity inside each test; the rule
     * only finds the composition that activity creates.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The stub server's live store: tests seed it before launch and read it back afterwards,
     * taking its lock when they change it while the app is running.
     */
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    /**
     * Assigned only by openChat; model() and the closing-sheet helpers throw if a test calls them
     * first.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    // Amani's direct chat with Zuri, opened from the chat list; with Fade the test installs the extra, as Sparks would.
    private fun openChat(tag: String, fade: Boolean = false, sent: (StubState.Conversation) -> Unit = {}): Pair<StubState.User, StubState.Conversation> {
        // The tag goes into both email addresses, so each test's users differ from any other
        // test's.
        val me = state.addUser("Amani Juma", "amani.$tag@fade.example", "+255714000001", "amani-secret-1")
        // The extra is given on the server side here; the client side is patched after launch.
        if (fade) me.extras += "replica-fade"
        state.addUser("Zuri Ali", "zuri.$tag@fade.example", "+255714000002", "zuri-secret-1")
        // An empty title with two members; the test later opens it from the chat list by the other
        // member's name.
        val chat = state.addConversation("", listOf(me.email, "zuri.$tag@fade.example"))
        state.addMessage(chat, "zuri.$tag@fade.example", "Hello $tag")
        // The caller's hook runs once the chat and its first message exist but before sign-in and
        // launch, so anything it adds is already on the server when the app first loads.
        sent(chat)
        StubBackend.signedIn(me)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Replaces the InboxModel's whole extras object with one holding only this extra, enabled,
        // so the sheet sees it without waiting on the server.
        if (fade) scenario.onActivity { ViewModelProvider(it)[InboxModel::class.java].mutable.update { s -> s.copy(extras = JSONObject().put("replica-fade", JSONObject().put("enabled", true))) } }
        compose.tap("Zuri Ali")
        compose.waitForComposer()
        return me to chat
    }

    /**
     * onActivity runs its block on the main thread and returns only after it finishes, so the
     * lateinit local is assigned before the return; the provider hands back the activity's own
     * model instance.
     */
    private fun model(): InboxModel { lateinit var model: InboxModel; scenario.onActivity { model = ViewModelProvider(it)[InboxModel::class.java] }; return model }

    /**
     * A radio-style control is matched by a sibling carrying the rule's label; the unmerged tree
     * keeps the label and the control as separate nodes.
     */
    private fun choose(rule: String) = compose.onNode(isSelectable() and hasAnySibling(hasText(rule)), useUnmergedTree = true).performClick()

    private fun send(text: String) {
        compose.type("Message", text)
        compose.onNodeWithContentDescription("Send").performClick()
        // The outbox is unique work named after the signed-in user's id; only entries still
        // ENQUEUED count, so a message sent earlier does not satisfy the wait.
        val outbox = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("replica-outbox:${app.session.userId}").get().filter { it.state == WorkInfo.State.ENQUEUED } }
        compose.waitFor { outbox().isNotEmpty() }
        // The test WorkManager holds work until its constraints are declared met; without this
        // call the message never reaches the server.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(outbox().first().id)
    }

    // The composer's Fade button, pressed even while a closing sheet still covers it.
    private fun openFade() {
        // Invoking the semantics action skips hit-testing, so the press lands even when a sheet
        // that is still closing lies on top of the button.
        compose.onNodeWithContentDescription("Fade").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Message lifespan")
    }

    // A press on a button of the sheet, which may still be moving into place.
    private fun press(text: String) {
        compose.waitForText(text)
        // onNode expects exactly one node with this text that can be clicked; a second match makes
        // it fail.
        compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Returns a boolean instead of asserting, so tests can check both presence and absence.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aLifespanChosenInTheComposerGoesWithTheNextMessageOnly() {
        // Without fade, only the rules a direct chat offers by default are expected.
        val (_, chat) = openChat("next")
        openFade()
        // A direct chat offers seen and reply; the extra's rules and collections need Fade.
        assertTrue(shows("After seen · 10 seconds") && shows("After they reply"))
        assertTrue(!shows("Open once") && !shows("Fade collections"))
        choose("At a time")
        compose.tap("24 hours")
        compose.tap("Apply policy")
        send("Gone tomorrow")
        compose.waitFor { chat.messages.any { it.body == "Gone tomorrow" } }
        val fade = chat.messages.single { it.body == "Gone tomorrow" }.fade!!
        assertEquals("time", fade.getString("rule"))
        // The expiry should lie 24 hours (86400 s) from now; the 60 s tolerance absorbs the time
        // spent sending, so an expiry measured at 86370 s still passes.
        assertEquals(86400.0, Duration.between(Instant.now(), Instant.parse(fade.getString("expires_at"))).seconds.toDouble(), 60.0)
        send("Kept as usual")
        compose.waitFor { chat.messages.any { it.body == "Kept as usual" } }
        // The lifespan chosen in the composer applied to one message; the next one carries no fade
        // object at all.
        assertEquals(null, chat.messages.single { it.body == "Kept as usual" }.fade)
        // Without the extra the sheet offers Sparks instead.
        openFade()
        compose.tap("Unlock more Fade rules — Sparks")
        compose.waitFor { !shows("Message lifespan") }
    }

    @Test
    fun aSavedDefaultIsTheChatsAndLaterMessagesTakeIt() {
        val (me, chat) = openChat("default")
        openFade()
        choose("After they reply")
        // Refused while the server holds no such chat for this account: the reason shows and the sheet stays.
        synchronized(state) { chat.members.remove(me.id) }
        compose.tap("Save as this chat's default")
        compose.waitForText("This conversation is not available.")
        synchronized(state) { chat.members.add(me.id) }
        compose.tap("Save as this chat's default")
        // The saved default is read straight from the conversation record, polled because the save
        // completes asynchronously.
        compose.waitFor { chat.fadePolicy?.optString("rule") == "reply" }
        compose.waitFor { !shows("Message lifespan") }
        send("First after")
        compose.waitFor { chat.messages.any { it.body == "First after" } }
        // A later message chosen with nothing takes the chat's default on the server.
        send("Second after")
        compose.waitFor { chat.messages.any { it.body == "Second after" } }
        // No lifespan was chosen for this message, so its rule can only have come from the chat
        // default the server applied.
        assertEquals("reply", chat.messages.single { it.body == "Second after" }.fade!!.getString("rule"))
    }

    @Test
    fun aPresetMakesACollectionTheNextMessageJoins() {
        val (_, chat) = openChat("collection", fade = true)
        openFade()
        // The extra's rules show, but those of a call only during the chat's own call.
        assertTrue(shows("Open once") && shows("After a reaction or allowed download") && !shows("After this call ends"))
        compose.waitForText("Quick exchange")
        // Presses the first Apply in the sheet, taken to belong to the first preset listed.
        compose.onAllNodes(hasText("Apply") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        // Applying a preset creates exactly one collection on the server.
        compose.waitFor { chat.fadeCollections.size == 1 }
        val collection = chat.fadeCollections.single()
        send("Shared expiry")
        compose.waitFor { chat.messages.any { it.body == "Shared expiry" } }
        val fade = chat.messages.single { it.body == "Shared expiry" }.fade!!
        // The next message joins the collection by its id and copies its expiry string unchanged.
        assertEquals(collection.getString("id"), fade.getString("collection"))
        assertEquals(collection.getString("expires_at"), fade.getString("expires_at"))
    }

    @Test
    fun aCollectionIsExtendedAndDeleted() {
        lateinit var message: StubState.Message
        // Seeds collection c1 expiring an hour from the server clock, with a default extension of
        // 1800 s, plus a message from the other member that belongs to it.
        val (_, chat) = openChat("extend", fade = true) { chat ->
            chat.fadeCollections += JSONObject().put("id", "c1").put("name", "Focus session").put("expires_at", state.now().plusSeconds(3600).toString())
                .put("policy", JSONObject().put("rule", "time").put("seconds", 3600)).put("default_extension_seconds", 1800)
            // addMessage takes an email, so the last member's id is mapped back through the user
            // record.
            message = state.addMessage(chat, chat.members.last().let { state.user(it).email }, "In the collection")
            message.fade = JSONObject().put("rule", "time").put("expired", false).put("collection", "c1").put("expires_at", chat.fadeCollections[0].getString("expires_at"))
        }
        // The expiry is captured before extending, so the later check compares against the
        // original value.
        val expires = Instant.parse(message.fade!!.getString("expires_at"))
        // The sheet lists the chat's collections: extending moves the shared expiry on by half an hour.
        openFade()
        press("Extend fixed")
        // Extending adds exactly default_extension_seconds: an expiry at now + 3600 s moves to now
        // + 5400 s, and the message's own expires_at follows.
        compose.waitFor { Instant.parse(message.fade!!.getString("expires_at")) == expires.plusSeconds(1800) }
        press("Delete")
        compose.waitFor { chat.fadeCollections.isEmpty() }
        // Once no collection is left, the sheet's section listing them disappears.
        compose.waitFor { !shows("Your active collections") }
    }

    @Test
    fun theChosenFinishIsKeptAndPreviewed() {
        openChat("finish", fade = true)
        openFade()
        compose.tap("Starlight")
        // Read from the session right after the tap, with no waitFor.
        assertEquals("starlight", app.session.fadeVisual)
        compose.tap("Preview finish")
        // Only checks that the preview runs to idle without throwing; nothing is asserted.
        compose.waitForIdle()
    }

    @Test
    fun aMessageExpiringInTheOpenChatPlaysTheFinishAndKeepsFewActions() {
        // The seeded message expires 8 s after the server's current time and carries trace set to
        // true.
        openChat("expiry") { chat ->
            state.addMessage(chat, chat.members.last().let { state.user(it).email }, "Soon gone").fade =
                JSONObject().put("rule", "time").put("trace", true).put("expired", false).put("expires_at", state.now().plusSeconds(8).toString())
        }
        compose.waitForText("Soon gone")
        // The exit-finish counter is zero until an expiry happens in the open chat.
        assertEquals(0L, model().state.value.fadeExitRevision)
        // The screen's clock moves on with the server's, past the deadline.
        compose.waitFor(30_000) { compose.mainClock.advanceTimeBy(500); shows("Temporary message expired") }
        // Exactly one finish ran for the one expired message.
        assertEquals(1L, model().state.value.fadeExitRevision)
        // An expired temporary message offers only reply, delete and report.
        val bubble = hasText("Temporary message expired") and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
        compose.onNode(bubble).performTouchInput { longClick() }
        compose.tap("More actions")
        compose.waitForText("Report")
        assertTrue(!shows("Forward") && !shows("Copy"))
    }

    @Test
    fun aSecondExpiryDuringTheFinishStillLetsItClose() {
        openChat("twice")
        val model = model()
        // With auto-advance off, the finish's frames move only when the test advances the clock.
        compose.mainClock.autoAdvance = false
        model.fadeExit()
        compose.mainClock.advanceTimeBy(100)
        // A second exit starts 100 ms into the first, while the first is still playing.
        model.fadeExit()
        compose.mainClock.advanceTimeBy(2_000)
        compose.mainClock.autoAdvance = true
        // Waits until only one root remains, so any extra window opened for the finish has closed
        // even after the overlapping start.
        compose.waitFor { compose.onAllNodes(isRoot()).fetchSemanticsNodes().size == 1 }
    }
}

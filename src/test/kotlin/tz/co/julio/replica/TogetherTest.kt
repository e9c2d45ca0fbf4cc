/*
 * Drives the group tools, polls and the Together hub through Compose UI tests on Robolectric, and
 * checks the outcome in the stub server's state. Each test calls start to seed two users and a
 * shared group, sign the app in and launch MainActivity. Helpers then move through the screens
 * (openChat, details, hub, show), seed plans directly into server state (plan), and release the
 * app's queued changes through WorkManager (sync). Server state is read and written only under a
 * lock on state, and the stored TogetherQueue record in the app's history tells when the phone's
 * queue has emptied.
 */
package tz.co.julio.replica

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.ZoneId
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tz.co.julio.replica.stubs.server.StubGroups
import tz.co.julio.replica.stubs.server.StubState
import tz.co.julio.replica.stubs.server.groups

/** A group's tools and polls, and Together: plans queued on the phone and synced, their pages, deletion and reminders. */
@RunWith(RobolectricTestRunner::class)
class TogetherTest {
    /**
     * The init block is declared before the fields, so device() swaps in a new StubState and
     * clears the app-wide statics before state and app below are read. Placed after them, state
     * would keep the previous test's StubState.
     */
    init {
        StubBackend.device()
    }

    /**
     * An empty rule launches no activity: start launches MainActivity itself and keeps the
     * scenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Holds the StubState that device() installed for this test, so a later reset of server.state
     * would not reach it.
     */
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    /**
     * Set only by start, so model() throws UninitializedPropertyAccessException if a test calls it
     * first.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    // Amani (the group's owner, first member) and Zuri, the app signed in as the one asked for.
    private fun start(tag: String, asOwner: Boolean = true): Triple<StubState.User, StubState.User, StubState.Conversation> {
        // The tag goes into both emails and the group title, so start("tools") makes a group named
        // "Trip tools", which openChat and hub then look for.
        val owner = state.addUser("Amani Juma", "amani.$tag@together.example", "+255716000001", "amani-secret-1")
        val other = state.addUser("Zuri Ali", "zuri.$tag@together.example", "+255716000002", "zuri-secret-1")
        val group = state.addConversation("Trip $tag", listOf(owner.email, other.email))
        // The session is stored before launch, so the activity finds a signed-in user as soon as
        // it starts.
        StubBackend.signedIn(if (asOwner) owner else other)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return Triple(owner, other, group)
    }

    /**
     * onActivity runs the block before returning, so the lateinit is set on return;
     * ViewModelProvider(it) returns the InboxModel scoped to this activity rather than a new one.
     */
    private fun model(): InboxModel { lateinit var model: InboxModel; scenario.onActivity { model = ViewModelProvider(it)[InboxModel::class.java] }; return model }

    private fun openChat(name: String) {
        compose.tap(name)
        compose.waitForComposer()
    }

    // The outbox worker runs once the phone's network is met, as WorkManager would run it.
    // Where the change may have reached the server already, synced tells so.
    private fun sync(synced: () -> Boolean = { false }) {
        // The unique work name carries the signed-in user's id, so only that user's outbox is
        // counted, and only requests still ENQUEUED, the ones the test driver can release.
        val outbox = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("replica-outbox:${app.session.userId}").get().filter { it.state == WorkInfo.State.ENQUEUED } }
        // With the default synced, which always returns false, this waits until the app has
        // enqueued work; a caller whose change may already be on the server passes a check so the
        // wait can also end that way.
        compose.waitFor { outbox().isNotEmpty() || synced() }
        // setAllConstraintsMet lets the test driver run each request that its constraints were
        // holding back.
        outbox().forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        // Done once the stored queue's items array is empty; a missing record or array yields null
        // rather than 0, so the wait continues.
        compose.waitFor { runBlocking { app.history.read(TogetherQueue.KEY) }?.optJSONArray("items")?.length() == 0 }
    }

    /**
     * Under the lock, incrementing the id counter and adding to plans form one step for any other
     * code that locks state. Each seeded plan gets one open step, "Book bus", which tests wait for
     * as the sign that its page has loaded.
     */
    private fun plan(creator: StubState.User, group: StubState.Conversation, title: String) = synchronized(state) {
        StubGroups.Plan(++state.groups.ids, group.id, "plan", title, creator.id, title).also {
            it.steps += JSONObject().put("id", 1).put("title", "Book bus").put("state", "open")
            state.groups.plans += it
        }
    }

    private fun details() {
        // performClick on a node that does not exist yet would fail, so the button is waited for
        // first.
        compose.waitFor { compose.onAllNodesWithContentDescription("Group details").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Group details").performClick()
    }

    // A row further down a list: the list scrolls to it first.
    private fun show(text: String) = compose.waitFor {
        // Every scrollable list is asked to scroll to the text; runCatching absorbs the failure
        // from lists that don't hold it, and waitFor repeats the pass until the text shows.
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        repeat(lists.fetchSemanticsNodes().size) { runCatching { lists[it].performScrollToNode(hasText(text)) } }
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun hub() {
        // The chat list must be up before the Together button is tapped; the hub counts as open
        // once its New plan button exists.
        compose.waitForText("Trip")
        compose.onNodeWithContentDescription("Together").performClick()
        compose.waitFor { compose.onAllNodesWithContentDescription("New plan").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun managersCreateToolsMembersVoteAnswerAndOpenTopics() {
        val (owner, _, group) = start("tools")
        // The account's extras, on the server and on the phone, as Sparks would install them.
        synchronized(state) { owner.extras += listOf("group-polls", "group-events", "group-topics") }
        model().mutable.update { it.copy(extras = JSONObject().put("group-polls", JSONObject().put("enabled", true)).put("group-events", JSONObject().put("enabled", true)).put("group-topics", JSONObject().put("enabled", true))) }
        openChat("Trip tools")
        details()
        compose.tap("Group space")
        compose.onNodeWithContentDescription("New tool").performClick()
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Lunch spot")
        compose.onNode(hasSetTextAction() and hasText("Options, one a line")).performTextInput("Mama Lishe\nKibanda")
        compose.tap("Create")
        // The form counts as closed once its options field is gone.
        compose.waitFor { compose.onAllNodesWithText("Options, one a line").fetchSemanticsNodes().isEmpty() }
        compose.tap("Kibanda")
        // Exactly one vote, with value 1, which matches Kibanda as the second option counted from
        // zero.
        compose.waitFor { synchronized(state) { state.groups.tools.single { it.conversation == group.id }.votes.values.toList() == listOf(1) } }

        compose.onNodeWithContentDescription("New tool").performClick()
        compose.tap("Event")
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Braai")
        compose.onNode(hasSetTextAction() and hasText("When (yyyy-mm-dd hh:mm)")).performTextInput("2026-12-31 18:00")
        compose.tap("Create")
        compose.tap("Going · 0")
        compose.waitForText("Going · 1")
        // The typed local time is read in the phone's default zone: at UTC+3, 18:00 local is
        // stored in endsAt as 15:00Z.
        assertEquals(java.time.LocalDateTime.parse("2026-12-31T18:00").atZone(ZoneId.systemDefault()).toInstant().toString(),
            synchronized(state) { state.groups.tools.single { it.conversation == group.id && it.title == "Braai" }.endsAt })

        compose.onNodeWithContentDescription("New tool").performClick()
        compose.tap("Topic")
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Exams")
        compose.tap("Create")
        compose.waitForText("Exams")
        // Only the enabled Clear button beside the poll's row matches, so the event's and the
        // topic's Clear buttons are not taken.
        val clear = hasContentDescription("Clear") and hasAnySibling(hasText("Lunch spot")) and isEnabled()
        compose.waitFor { compose.onAllNodes(clear).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(clear).performClick()
        compose.waitFor { synchronized(state) { state.groups.tools.none { it.conversation == group.id && it.title == "Lunch spot" } } }
        compose.tap("Used in composer")
        compose.waitFor { model().state.value.topicTitle == "Exams" && model().state.value.active == group.id }
    }

    @Test
    fun onlyTheGroupsManagersSeeTheToolForm() {
        // Signed in as the second member, who is not a manager, even though the account has the
        // group-polls extra.
        val (_, other, _) = start("members", asOwner = false)
        synchronized(state) { other.extras += "group-polls" }
        model().mutable.update { it.copy(extras = JSONObject().put("group-polls", JSONObject().put("enabled", true))) }
        openChat("Trip members")
        details()
        compose.tap("Group space")
        // Waiting for idle first means the zero below reflects a settled screen, not one still
        // being composed.
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodesWithContentDescription("New tool").fetchSemanticsNodes().size)
    }

    @Test
    fun aPollIsVotedOnFromInsideTheChat() {
        val (_, _, group) = start("poll")
        // The poll is seeded directly on the server: the chat shows ○ before an option nobody has
        // chosen and ● once this user has voted, each followed by its count.
        synchronized(state) { state.groups.tools += StubGroups.Tool(++state.groups.ids, group.id, "poll", "Which day?", "", listOf("Friday", "Saturday"), null, null) }
        openChat("Trip poll")
        compose.tap("○ Saturday · 0")
        compose.waitForText("● Saturday · 1")
    }

    @Test
    fun aPlanIsQueuedOnThePhoneSyncedAndListedInTheHub() {
        val (_, _, group) = start("hub")
        hub()
        compose.onNodeWithContentDescription("New plan").performClick()
        compose.tap("Trip hub")
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Trip budget")
        compose.onNode(hasSetTextAction() and hasText("Steps, one a line")).performTextInput("Book bus\nPay deposit")
        // The notices are taken before Save, so waitForNotice looks only at the one that Save
        // produces.
        val notices = app.notices()
        compose.tap("Save")
        compose.waitForNotice(notices, "Saved · sharing your outcome")
        sync()
        val made = synchronized(state) { state.groups.plans.single { it.conversation == group.id } }
        assertEquals(listOf("Book bus", "Pay deposit"), made.steps.map { it.optString("title") })
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitForText("Trip budget")
        // None of the plan's two steps is finished yet.
        compose.waitForText("0/2 finished")
    }

    @Test
    fun aPlansStepIsFinishedAndThePlanEdited() {
        val (owner, _, group) = start("steps")
        val made = plan(owner, group, "Packing list")
        hub()
        compose.tap("Packing list")
        compose.waitForText("Book bus")
        compose.onNode(hasText("Book bus")).assertExists()
        // A plan changes only while its chat is open: the page opens it.
        compose.waitFor { model().state.value.active == group.id }
        compose.onAllNodes(androidx.compose.ui.test.isToggleable()).onFirst().performClick()
        // made is the server's own object, so its revision and steps show the synced changes
        // without a new lookup.
        sync { synchronized(state) { made.steps.single().optString("state") == "done" } }
        compose.tap("Edit")
        compose.onNode(hasSetTextAction() and hasText("Packing list")).performTextClearance()
        // After clearance the field no longer has the text "Packing list", so it is found again as
        // the first text field.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Packing for Moshi")
        compose.tap("Save")
        sync { synchronized(state) { made.title == "Packing for Moshi" } }
        assertEquals(3, made.revision)
    }

    @Test
    fun aDecisionIsConvertedToAPlanAndDeletedFromItsPageOnTheFirstTap() {
        val (_, _, group) = start("convert")
        compose.waitForText("Trip")
        // Made on this phone: its page takes the copy the sync stored, which arrives once the page is open.
        runBlocking { TogetherQueue.add(model(), "conversations/${group.id}/plans", "POST", json("title" to "Where to stay", "kind" to "decision", "steps" to JSONArray().put("Lodge"))) }
        // Once the queue drains the server holds exactly one plan for the group, which single
        // below relies on.
        sync()
        val decision = synchronized(state) { state.groups.plans.single { it.conversation == group.id } }
        hub()
        compose.tap("Where to stay")
        compose.tap("Convert to plan")
        compose.onNode(hasSetTextAction() and hasText("Steps, one a line")).performTextInput("Book the lodge")
        compose.tap("Save")
        sync()
        // Conversion changes the same server plan in place, so decision reflects the new kind and
        // steps.
        assertEquals("plan", synchronized(state) { decision.kind })
        assertEquals(listOf("Book the lodge"), synchronized(state) { decision.steps.map { it.optString("title") } })
        compose.tap("Delete")
        compose.tap("Delete for everyone")
        compose.waitFor { synchronized(state) { decision !in state.groups.plans } }
        compose.waitFor { compose.onAllNodesWithContentDescription("New plan").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun onlyItsCreatorDeletesAPlanAndAChangedOrGoneOneIsWordedSo() {
        val (owner, other, group) = start("delete")
        val theirs = plan(other, group, "Their plan")
        val changed = plan(owner, group, "Changed plan")
        val gone = plan(owner, group, "Gone plan")
        hub()
        show("Their plan")
        compose.tap("Their plan")
        compose.waitForText("Book bus")
        // A plan made by the other member offers this user no Delete.
        assertEquals(0, compose.onAllNodesWithText("Delete").fetchSemanticsNodes().size)
        compose.onNodeWithContentDescription("Back").performClick()

        // Changed, then gone, on the server once their pages are open.
        show("Changed plan")
        compose.tap("Changed plan")
        // Raised after the page has loaded the plan, so the revision that the page holds is one
        // behind the server's.
        synchronized(state) { changed.revision++ }
        compose.tap("Delete")
        compose.tap("Delete for everyone")
        compose.waitForText("Together changed. Close this dialog, refresh and review it before deleting.")
        compose.tap("Cancel")
        compose.onNodeWithContentDescription("Back").performClick()

        show("Gone plan")
        compose.tap("Gone plan")
        // Removed from the server after the page has opened it, so the deletion below finds no
        // plan.
        synchronized(state) { state.groups.plans -= gone }
        compose.tap("Delete")
        compose.tap("Delete for everyone")
        compose.waitForText("This Together is no longer available. Close this dialog and refresh the chat.")
    }

    @Test
    fun remindersKeepQuietHoursInThePhonesZone() {
        val (owner, _, _) = start("reminders")
        hub()
        compose.onNodeWithContentDescription("Reminders").performClick()
        // 30 is outside 0 to 23, so Save shows the error and nothing is written to the server.
        compose.onNode(hasSetTextAction() and hasText("22")).performTextReplacement("30")
        compose.tap("Save")
        compose.waitForText("Choose quiet hours between 0 and 23.")
        compose.onNode(hasSetTextAction() and hasText("30")).performTextReplacement("21")
        compose.tap("Save")
        compose.waitFor { synchronized(state) { state.groups.reminders[owner.id] } != null }
        val saved = synchronized(state) { state.groups.reminders.getValue(owner.id) }
        assertEquals(21, saved.optInt("quiet_start"))
        // The saved timezone is the phone's default zone id.
        assertEquals(ZoneId.systemDefault().id, saved.optString("timezone"))
        // Opened again, the dialog shows what was saved.
        compose.waitFor { compose.onAllNodesWithText("Together reminders").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Reminders").performClick()
        compose.waitFor { compose.onAllNodes(hasSetTextAction() and hasText("21")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theQueueHoldsFiftyChangesAndOnePendingAPlan() {
        start("queue")
        compose.waitForText("Trip")
        val model = model()
        val full = runCatching {
            runBlocking {
                // The first PATCH for plan 7 is queued; a second for the same plan is refused with
                // the same limit message. The 49 POSTs then bring the queue to 1 + 49 = 50, so the
                // last POST throws and the outer runCatching keeps that exception.
                TogetherQueue.add(model, "conversations/x/plans/7", "PATCH", JSONObject(), plan = 7)
                assertTrue(runCatching { TogetherQueue.add(model, "conversations/x/plans/7", "PATCH", JSONObject(), plan = 7) }.exceptionOrNull()!!.message!!.contains("50-change queue limit"))
                repeat(49) { TogetherQueue.add(model, "conversations/x/plans", "POST", JSONObject()) }
                TogetherQueue.add(model, "conversations/x/plans", "POST", JSONObject())
            }
        }.exceptionOrNull()
        // If the last add did not throw, full is null and orEmpty gives a message that fails this
        // check.
        assertTrue(full?.message.orEmpty().contains("50-change queue limit"))
        assertEquals(50, runBlocking { app.history.read(TogetherQueue.KEY) }!!.getJSONArray("items").length())
    }
}

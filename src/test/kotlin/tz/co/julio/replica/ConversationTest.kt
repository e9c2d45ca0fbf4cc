/*
 * Tests an open chat against the StubBackend server from a cold start. chat adds two users and a
 * conversation seeded with the other member's messages. open signs one user in, launches
 * MainActivity and waits for the composer, and send types into the composer and taps Send. Sent
 * messages wait in a WorkManager unique work named per user, which networkArrives releases. Tests
 * then read or change server conversations inside synchronized(state) to check delivery,
 * membership and live updates.
 */
package tz.co.julio.replica

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration
import tz.co.julio.replica.stubs.server.StubState

/** Opening a chat, its older pages, the draft, sending through the outbox and live changes, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class ConversationTest {
    init {
        StubBackend.device()
        StubBackend.server
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    private val notices = app.notices()

    private fun chat(me: String, other: String, title: String, vararg messages: String): StubState.Conversation {
        // The phone number comes from the last eight characters of the address's hash, so
        // different addresses get different numbers in these tests.
        state.addUser(me.substringBefore('@'), me, "+2557${me.hashCode().toString().takeLast(8)}", "$me-secret")
        state.addUser(other.substringBefore('@'), other, "+2557${other.hashCode().toString().takeLast(8)}", "$other-secret")
        // Seeded messages come from other, so they show as received in the chat.
        return state.addConversation(title, listOf(me, other)).also { chat -> messages.forEach { state.addMessage(chat, other, it) } }
    }

    private fun open(me: String, title: String) {
        StubBackend.signedIn(state.user(me)!!)
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        compose.tap(title)
        compose.waitForComposer()
    }

    private fun send(text: String) {
        compose.type("Message", text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    // The outbox waits for a network; the test's phone reports one.
    private fun networkArrives(owner: Int) = WorkManager.getInstance(app).getWorkInfosForUniqueWork("replica-outbox:$owner").get()
        .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }

    @Test
    fun aSentMessageIsQueuedThenDeliveredWhenTheNetworkArrives() {
        val chat = chat("imani@talk.example", "omari@talk.example", "Harvest plans", "Are the crates ready?")
        open("imani@talk.example", "Harvest plans")
        compose.waitForText("Are the crates ready?")
        send("Forty crates, by Friday.")
        // The text shows before any network is available, so it is displayed from the local
        // outbox.
        compose.waitForText("Forty crates, by Friday.")
        networkArrives(state.user("imani@talk.example")!!.id)
        compose.waitFor { synchronized(state) { chat.messages.any { it.body == "Forty crates, by Friday." } } }
    }

    @Test
    fun olderMessagesLoadAtTheTop() {
        // Seventy messages are more than the first page shows, so Entry 1 needs older pages.
        chat("tumaini@talk.example", "kassim@talk.example", "Ledger", *Array(70) { "Entry ${it + 1}" })
        open("tumaini@talk.example", "Ledger")
        // The chat opens on its newest page (the composer's rows may yet push its last message below the fold);
        // each time the top shows, the page before it loads.
        compose.waitFor { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("Entry 70")) }.isSuccess }
        // Entry 1's absence proves the first page did not bring the whole history.
        compose.onNodeWithText("Entry 1").assertDoesNotExist()
        // Each pass scrolls to the top, which loads the page before it, until Entry 1 appears; 30
        // seconds allows for several pages.
        compose.waitFor(30_000) { compose.onNode(hasScrollAction()).performScrollToIndex(0); compose.onAllNodesWithText("Entry 1").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theDraftStaysWithItsChat() {
        chat("pendo@talk.example", "musa@talk.example", "Bakery", "Bread at dawn.")
        state.addConversation("Rent", listOf("pendo@talk.example", "musa@talk.example"))
        open("pendo@talk.example", "Bakery")
        compose.type("Message", "Two loaves")
        Espresso.pressBack()
        compose.tap("Rent")
        compose.waitForComposer()
        // The other chat's composer is empty, so drafts are not shared between chats.
        compose.onNodeWithText("Two loaves").assertDoesNotExist()
        Espresso.pressBack()
        compose.tap("Bakery")
        // Returning to Bakery brings its draft back.
        compose.waitForText("Two loaves")
    }

    @Test
    fun anotherMembersMessageShowsInTheOpenChat() {
        val chat = chat("zuhura@talk.example", "hamisi@talk.example", "Garage", "The car is ready.")
        open("zuhura@talk.example", "Garage")
        compose.waitForText("The car is ready.")
        val me = state.user("zuhura@talk.example")!!.id
        // Waits until the app's listener has subscribed to the user's private channel, so the
        // message added next is pushed rather than missed.
        compose.waitFor { synchronized(state) { state.listeners.values.any { "private-user.$me" in it.channels } } }
        state.addMessage(chat, "hamisi@talk.example", "Pick it up before five.")
        compose.waitForText("Pick it up before five.")
    }

    @Test
    fun anUnknownChatIsForgottenAndLeft() {
        val chat = chat("shani@talk.example", "idd@talk.example", "Old club", "Meeting moved.")
        open("shani@talk.example", "Old club")
        compose.waitForText("Meeting moved.")
        Espresso.pressBack()
        // Removing the member on the server makes the chat unknown to this user, while the phone's
        // list still shows it.
        synchronized(state) { chat.members.remove(state.user("shani@talk.example")!!.id) }
        compose.tap("Old club")
        compose.waitForNotice(notices, "This conversation is not available.")
        compose.waitFor { compose.onAllNodes(hasSetTextAction() and hasText("Message")).fetchSemanticsNodes().isEmpty() }
        // The chat's stored thread under its history key is gone as well.
        assertEquals(null, kotlinx.coroutines.runBlocking { app.history.read("thread:${chat.id}") })
    }

    @Test
    fun offlineAStoredChatOpensFromThisPhone() {
        val chat = chat("faraji@talk.example", "subira@talk.example", "Fishing", "Nets at dawn.")
        open("faraji@talk.example", "Fishing")
        compose.waitForText("Nets at dawn.")
        Espresso.pressBack()
        // The phone loses its network; only a request would hear that the server dropped the member.
        val networks = app.getSystemService(ConnectivityManager::class.java)
        // Sends empty capabilities to every registered network callback, so the app sees no usable
        // network.
        shadowOf(networks).networkCallbacks.forEach { it.onCapabilitiesChanged(networks.activeNetwork!!, ShadowNetworkCapabilities.newInstance()) }
        // Runs the main looper for a second so the app handles the change before the member is
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        synchronized(state) { chat.members.remove(state.user("faraji@talk.example")!!.id) }
        compose.tap("Fishing")
        compose.waitForComposer()
        // Long enough for a request to have come back.
        Thread.sleep(1500)
        compose.waitForIdle()
        // Exactly one composer remains, so the stored chat stayed open.
        compose.onAllNodes(hasSetTextAction() and hasText("Message")).assertCountEquals(1)
    }
}

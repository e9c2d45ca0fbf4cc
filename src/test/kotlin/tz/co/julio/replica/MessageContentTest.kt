/*
 * Checks what an open chat's messages show and do, driven through the UI against the stub server:
 * an attached file appearing, a send refused and then retried, a file saved into Downloads, and
 * open-once messages opened here or already opened on another device. Each test seeds a chat
 * through a callback that adds the other member's messages before sign-in and launch, so they are
 * there when the chat opens. Sends go through the app's WorkManager outbox, whose runs wait on a
 * network constraint that the test driver marks as met by hand after each send or retry.
 */
package tz.co.julio.replica

import android.provider.MediaStore
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tz.co.julio.replica.stubs.server.StubState
import tz.co.julio.replica.stubs.server.attach

/** What an open chat's messages show and do: their files, a refused send, saving a file, open-once messages. */
@RunWith(RobolectricTestRunner::class)
class MessageContentTest {
    init {
        StubBackend.device()
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()

    // Neema's chat with Baraka, holding what Baraka sent, opened from the chat list.
    private fun openChat(tag: String, sent: (StubState.Conversation, String) -> Unit): StubState.Conversation {
        val me = state.addUser("Neema Mushi", "neema.$tag@example.com", "+255713000001", "neema-secret-1")
        state.addUser("Baraka Said", "baraka.$tag@example.com", "+255713000002", "baraka-secret-1")
        val chat = state.addConversation("Plans $tag", listOf(me.email, "baraka.$tag@example.com"))
        // The callback gets the chat and the other member's email, so each test decides what was
        // sent before the app starts.
        sent(chat, "baraka.$tag@example.com")
        StubBackend.signedIn(me)
        ActivityScenario.launch(MainActivity::class.java)
        compose.tap("Plans $tag")
        return chat
    }

    // The outbox's waiting run starts, as it does once the phone's network meets its constraint.
    private fun runOutbox() {
        // The outbox is unique work named per signed-in user id; only runs still waiting, in the
        // ENQUEUED state, count.
        val outbox = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("replica-outbox:${app.session.userId}").get().filter { it.state == WorkInfo.State.ENQUEUED } }
        compose.waitFor { outbox().isNotEmpty() }
        // Marks the constraints of the first waiting run as met, which lets that run start; each
        // send or retry queues its own run and needs a call of its own.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(outbox().first().id)
    }

    @Test
    fun aMessageShowsItsFileAndARefusedSendOffersRetry() {
        val chat = openChat("files") { chat, baraka -> state.attach(state.addMessage(chat, baraka, "The agenda"), "agenda.txt", "text/plain", "Items".toByteArray()) }
        compose.waitForText("The agenda")
        compose.waitForText("agenda.txt")
        // While the server has no such chat, the send is refused for good and offers Retry.
        synchronized(state) { state.conversations.remove(chat) }
        compose.type("Message", "Are you there?")
        compose.onNodeWithContentDescription("Send").performClick()
        runOutbox()
        compose.waitForText("Retry")
        synchronized(state) { state.conversations += chat }
        compose.tap("Retry")
        runOutbox()
        // The retried message must reach the server's copy of the chat.
        compose.waitFor { chat.messages.any { it.body == "Are you there?" } }
    }

    @Test
    fun aFileIsSavedToDownloads() {
        openChat("save") { chat, baraka -> state.attach(state.addMessage(chat, baraka, "Minutes"), "minutes.txt", "text/plain", "Agreed".toByteArray()) }
        // Taken before the save so the notice the save posts can be waited for against it.
        val notices = app.notices()
        compose.tap("minutes.txt")
        compose.tap("More actions")
        compose.tap("Save")
        compose.waitForNotice(notices, "Saved")
        // The saved file is found in Downloads by display name and read back through its content
        // URI.
        val saved = app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID), "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf("minutes.txt"), null)!!
            .use { it.moveToFirst(); MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath(it.getLong(0).toString()).build() }
        assertEquals("Agreed", app.contentResolver.openInputStream(saved)!!.use { String(it.readBytes()) })
    }

    @Test
    fun anOpenOnceMessageOpensOnceThenIsSpent() {
        lateinit var once: StubState.Message
        openChat("once") { chat, baraka ->
            once = state.addMessage(chat, baraka, "Just for you").apply { fade = JSONObject().put("rule", "once") }
            state.attach(once, "look.png", "image/png", byteArrayOf(1, 2, 3))
        }
        compose.tap("Tap to open")
        compose.onNode(hasText("Open once") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("Just for you")
        // Opening here must take a lease on the server; closing must release it and mark the
        // message expired.
        compose.waitFor { once.lease != null }
        compose.tap("✕")
        compose.waitFor { once.fade!!.optBoolean("expired") && once.lease == null }
        compose.waitForText("Temporary message expired")
    }

    @Test
    fun anOpenOnceMessageOpenElsewhereDoesNotOpenAgain() {
        lateinit var once: StubState.Message
        openChat("twice") { chat, baraka ->
            once = state.addMessage(chat, baraka, "Only once").apply { fade = JSONObject().put("rule", "once") }
            // A lease held elsewhere should make the open be refused here.
            once.lease = "opened-on-another-phone"
        }
        compose.tap("Tap to open")
        compose.onNode(hasText("Open once") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("This message was already opened.")
        compose.tap("OK")
        // Nothing was opened here, so nothing is closed.
        compose.waitFor { compose.onAllNodes(hasText("Unable to open")).fetchSemanticsNodes().isEmpty() }
        // The other device's lease is left exactly as it was.
        assertEquals("opened-on-another-phone", once.lease)
    }
}

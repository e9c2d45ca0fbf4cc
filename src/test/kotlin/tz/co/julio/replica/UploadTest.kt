/*
 * Each test drives the app's MainActivity under Robolectric against a stub server, seeds the
 * server's state with two users and one conversation, and checks what reaches the server. open
 * signs in and opens the chat. pick answers the document picker with a file written to the cache.
 * send taps Send, lets the outbox's queued WorkManager work run by marking its constraints met,
 * and then waits for a message that carries a file. The tests switch state.chunkedUploads off and
 * restore it in finally, so later tests find chunked uploads on again.
 */
package tz.co.julio.replica

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tz.co.julio.replica.stubs.server.StubState

/** Files attached to a chat: picked, uploaded in chunks or in one request, sent with a message, and an upload that stopped resumed. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /**
     * Kotlin runs init blocks and property initializers in the order they are written, so the stub
     * device and server exist before the properties below read StubBackend.server.state and the
     * application.
     */
    init {
        StubBackend.device()
        StubBackend.server
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    private val notices = app.notices()

    private fun open(me: String, other: String, title: String): Pair<StubState.Conversation, ActivityScenario<MainActivity>> {
        // The name is the part before '@', and the password is the address plus "-secret". The
        // phone number is "+2557" plus the last eight characters of the address's hashCode; a
        // hashCode of -123456789 gives "+255723456789".
        listOf(me, other).forEach { state.addUser(it.substringBefore('@'), it, "+2557${it.hashCode().toString().takeLast(8)}", "$it-secret") }
        val chat = state.addConversation(title, listOf(me, other))
        StubBackend.signedIn(state.user(me)!!)
        val scenario = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        // Waiting for the composer makes the message field and attach button ready before pick or
        // type runs.
        compose.tap(title)
        compose.waitForComposer()
        return chat to scenario
    }

    // The document picker answers with a file of the phone, as a content uri.
    private fun pick(scenario: ActivityScenario<MainActivity>, name: String, bytes: ByteArray) {
        // The file must sit under a path that the FileProvider with authority
        // "tz.co.julio.replica.files" shares, or getUriForFile throws IllegalArgumentException.
        // mkdirs creates the folder on the first pick, and picking the same name again overwrites
        // the file.
        val file = File(app.cacheDir, "picked/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        compose.onNodeWithContentDescription("Attach").performClick()
        compose.tap("Document")
        // Waiting for idle lets the tap launch the picker, so its request is recorded before
        // nextStartedActivityForResult reads it.
        compose.waitForIdle()
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            // This replays the app's own request with RESULT_OK and the content uri as data, which
            // is how a picker answers.
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, "tz.co.julio.replica.files", file)))
        }
    }

    private fun send(chat: StubState.Conversation, owner: String) {
        compose.onNodeWithContentDescription("Send").performClick()
        // The outbox waits for a network; the test's phone reports one.
        val id = state.user(owner)!!.id
        // The unique work is named "replica-outbox:" plus the owner's numeric id. Waiting until it
        // exists avoids marking constraints on work that hasn't been queued yet.
        compose.waitFor { WorkManager.getInstance(app).getWorkInfosForUniqueWork("replica-outbox:$id").get().isNotEmpty() }
        // Meeting every constraint of each queued item lets its network-bound worker run.
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("replica-outbox:$id").get()
            .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        // This waits up to 30 seconds. It reads the messages under synchronized(state), as every
        // read of the server's messages here does.
        compose.waitFor(30_000) { synchronized(state) { chat.messages.any { it.resources.isNotEmpty() } } }
    }

    @Test
    fun aDocumentGoesUpInChunksAndItsMessageCarriesIt() {
        val (chat, scenario) = open("neema@upload.example", "baraka@upload.example", "Board papers")
        // A fixed seed gives the same 600,000 bytes on every run.
        val bytes = Random(1).nextBytes(600_000)
        pick(scenario, "minutes.pdf", bytes)
        // Staged in the draft once its three chunks are joined and checked.
        compose.waitForText("minutes.pdf", 30_000)
        compose.type("Message", "Minutes attached")
        send(chat, "neema@upload.example")
        // single() fails unless exactly one message was sent.
        val message = synchronized(state) { chat.messages.single() }
        assertEquals("Minutes attached", message.body)
        assertEquals("minutes.pdf", message.resources.single().title)
        // contentEquals compares the bytes; == on arrays would compare identity.
        assert(message.resources.single().bytes.contentEquals(bytes))
    }

    @Test
    fun aFileOverTheLimitIsRefusedAndAServerWithoutChunksTakesOneRequest() {
        val (chat, scenario) = open("zawadi@upload.example", "jabari@upload.example", "Site survey")
        // 30 × 1024 × 1024 + 1 = 31,457,281 zero bytes, one byte over 30 MB.
        pick(scenario, "survey.pdf", ByteArray(30 * 1024 * 1024 + 1))
        compose.waitForNotice(notices, "Use a file smaller than 30 MB.")
        compose.waitForText("Upload failed")
        // With chunked uploads off, the server takes a file in one request.
        state.chunkedUploads = false
        try {
            val bytes = Random(2).nextBytes(40_000)
            pick(scenario, "plan.pdf", bytes)
            compose.waitForText("plan.pdf", 30_000)
            send(chat, "zawadi@upload.example")
            assert(synchronized(state) { chat.messages.single().resources.single().bytes.contentEquals(bytes) })
        } finally {
            state.chunkedUploads = true
        }
    }

    @Test
    fun anUploadThatStoppedResumesWhenTheServerTakesItAndGoesIntoTheDraft() {
        val (chat, scenario) = open("amani@upload.example", "rehema@upload.example", "Field reports")
        val bytes = Random(3).nextBytes(2_000_000)
        // Without chunked uploads, a file this large is kept on the phone to send later.
        state.chunkedUploads = false
        // The finally turns chunked uploads back on before the transfer resumes, so the resumed
        // upload finds the server taking it.
        try {
            pick(scenario, "report.pdf", bytes)
            compose.waitForNotice(notices, "Upload support needs a server update.")
            compose.waitForText("Waiting for connection")
        } finally {
            state.chunkedUploads = true
        }
        // The stopped upload waits as work tagged "replica-transfer"; meeting its constraints lets
        // it run.
        WorkManager.getInstance(app).getWorkInfosByTag("replica-transfer").get()
            .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        compose.waitForText("Upload complete", 30_000)
        // This moves the finished upload into the draft, which the next line waits for.
        compose.tap("Use in composer")
        compose.waitForText("report.pdf")
        send(chat, "amani@upload.example")
        assert(synchronized(state) { chat.messages.single().resources.single().bytes.contentEquals(bytes) })
    }
}

package tz.co.julio.replica

import android.Manifest
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tz.co.julio.replica.stubs.device.MicrophoneStandIn
import tz.co.julio.replica.stubs.server.StubState

/** Voice notes and stickers in an open chat, from the app's start against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class VoiceStickerTest {
    init {
        StubBackend.device()
        StubBackend.server
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()

    // Signs in a new account and opens its chat with a friend, who wrote first.
    private fun openChat(name: String, vararg extras: String): Triple<StubState.User, StubState.Conversation, ActivityScenario<MainActivity>> {
        val email = "$name@voice-sticker.example"
        val me = state.addUser(name, email, "+255700000000", "sticker-secret-1").also { it.extras += extras }
        state.addUser("Friend of $name", "friend.$email", "+255700000001", "sticker-secret-1")
        val chat = state.addConversation("$name's corner", listOf(email, "friend.$email"))
        state.addMessage(chat, "friend.$email", "Guess who passed")
        StubBackend.signedIn(me)
        val scenario = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        compose.tap("$name's corner")
        compose.waitForComposer()
        return Triple(me, chat, scenario)
    }

    // The outbox waits for a network; the test's phone reports one.
    private fun networkArrives(owner: Int) = WorkManager.getInstance(app).getWorkInfosForUniqueWork("replica-outbox:$owner").get()
        .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }

    @Test
    @Config(shadows = [MicrophoneStandIn::class])
    fun aVoiceNoteIsRecordedPreviewedAndSent() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (me, chat) = openChat("Baraka")
        // What the microphone hears while recording.
        val note = ByteArray(300_000) { (it * 7).toByte() }
        MicrophoneStandIn.sound = note
        compose.onNodeWithContentDescription("Record voice note").performClick()
        compose.onNodeWithContentDescription("Stop recording").performClick()
        // The preview offers it; send uploads it as a voice note and sends it.
        compose.waitFor { compose.onAllNodes(hasContentDescription("Send")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Send").performClick()
        // Once uploaded it is queued, and sent when the network arrives.
        compose.waitFor(30_000) {
            networkArrives(me.id)
            synchronized(state) { chat.messages.any { it.sender == me.id && it.resources.singleOrNull()?.let { file -> file.title.endsWith(".m4a") && file.bytes.contentEquals(note) } == true } }
        }
        compose.onNodeWithContentDescription("Send").assertDoesNotExist()
    }

    @Test
    fun aStickerFromThePickerIsSentAndShowsInTheChat() {
        val (me, chat, scenario) = openChat("Amani", "dimensional-stickers")
        // The Sparks area installs the account's extras on the phone; here the test does.
        scenario.onActivity { activity ->
            ViewModelProvider(activity)[InboxModel::class.java].mutable.update {
                it.copy(extras = JSONObject().put("dimensional-stickers", JSONObject().put("enabled", true)))
            }
        }
        val bubble = hasText("Guess who passed") and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
        compose.waitUntil(10_000) { compose.onAllNodes(bubble).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(bubble).performTouchInput { longClick() }
        compose.tap("Stickers")
        compose.tap("HAPPY CAT")
        // Queued, then sent when the network arrives; the stub keeps the sticker on the message.
        compose.waitFor { compose.onAllNodes(hasContentDescription("Sticker")).fetchSemanticsNodes().size == 1 }
        networkArrives(me.id)
        compose.waitFor { synchronized(state) { chat.messages.any { it.sender == me.id && it.sticker == "motion-happy-cat" } } }
        compose.waitFor { compose.onAllNodes(hasContentDescription("Sticker")).fetchSemanticsNodes().size == 1 }
        // Its art comes from the app's server.
        OkHttpClient().newCall(Request.Builder().url(stickerAsset("motion-happy-cat")!!).build()).execute().use { assertEquals("image/webp", it.header("Content-Type")) }
    }

    @Test
    @Config(shadows = [MicrophoneStandIn::class])
    fun anEmptyRecordingIsDroppedAndOneRecordingIsKept() {
        // While recording the composer offers the review, whatever is typed; blank text records.
        assertEquals(ComposerAction.REVIEW_VOICE, composerAction(true, "Hello", false, false))
        assertEquals(ComposerAction.RECORD_VOICE, composerAction(false, "  ", false, false))
        val recorder = VoiceRecorder(app)
        val folder = File(app.cacheDir, "voice")
        MicrophoneStandIn.sound = ByteArray(0)
        recorder.start()
        assertNull(recorder.stop(true))
        MicrophoneStandIn.sound = ByteArray(10) { it.toByte() }
        recorder.start()
        assertNotNull(recorder.stop(true))
        recorder.start()
        assertNotNull(recorder.stop(true))
        // A second recording replaces the first; a recording not kept and a discarded one leave nothing.
        assertEquals(1, folder.listFiles()!!.size)
        recorder.start()
        assertNull(recorder.stop(false))
        recorder.discardDraft()
        assertEquals(0, folder.listFiles()!!.size)
    }

    @Test
    fun onlyNewStickersPlayTheirArrival() {
        val tracker = StickerArrivalTracker()
        fun arrival(id: Int, sender: Int, sticker: String?) = StickerArrival(id, id, sender, sticker != null, sticker)
        // Opening onto history: nothing there is new.
        assertEquals(emptySet<Int>(), tracker.observe(listOf(arrival(1, 2, "art-moon")), true, 1))
        // Another's sticker and my own motion sticker play; my art sticker, a text and a queued sticker don't.
        val next = listOf(arrival(2, 2, "art-moon"), arrival(3, 1, "motion-happy-cat"), arrival(4, 1, "art-moon"), arrival(5, 2, null),
            StickerArrival(-1, Int.MAX_VALUE, 2, true, "art-moon"))
        assertEquals(setOf(2, 3), tracker.observe(next, true, 1))
        // Seen once, never again.
        assertEquals(emptySet<Int>(), tracker.observe(next, true, 1))
    }
}

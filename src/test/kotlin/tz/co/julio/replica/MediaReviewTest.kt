/*
 * Checks that photos are reviewed before upload: one attached in a chat and turned, the account
 * photo cropped, and a group photo. start seeds every given address as a user, creates a
 * conversation of them, signs the first one in and launches MainActivity; pick then answers the
 * app's photo-picker request with a freshly drawn 400 × 300 JPEG shared through FileProvider. Each
 * check decodes the bytes the stub server received and compares their width and height, which is
 * why the class runs with native graphics. Upload and send are polled with long timeouts, and chat
 * messages go through the WorkManager outbox, which only runs once the test marks its constraints
 * met.
 */
package tz.co.julio.replica

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tz.co.julio.replica.stubs.server.StubState

/** Photos reviewed before they go: one attached to a chat, the account's photo cropped, a group's photo. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaReviewTest {
    /**
     * Runs before the fields below, which read the server and the application.
     */
    init {
        StubBackend.device()
        StubBackend.server
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()

    private fun start(me: String, other: String, third: String?, title: String): Pair<StubState.Conversation, ActivityScenario<MainActivity>> {
        // Each address becomes a user named by its part before the at sign; the phone number ends
        // in the last eight characters of the address's hash code, so each address gets its own
        // number.
        listOfNotNull(me, other, third).forEach { state.addUser(it.substringBefore('@'), it, "+2557${it.hashCode().toString().takeLast(8)}", "$it-secret") }
        val chat = state.addConversation(title, listOfNotNull(me, other, third))
        // The first address is always the signed-in user; the lookup cannot fail because the user
        // was just added.
        StubBackend.signedIn(state.user(me)!!)
        return chat to ActivityScenario.launch(Intent(app, MainActivity::class.java))
    }

    // The photo picker answers with a 400 × 300 photo of the phone, as a content uri.
    private fun pick(scenario: ActivityScenario<MainActivity>) {
        // Drawing and JPEG encoding produce real pixels because the class runs in native graphics
        // mode.
        val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { Canvas(this).drawColor(Color.rgb(30, 120, 200)) }
        // A nanosecond-stamped name gives every pick its own file.
        val file = File(app.cacheDir, "picked/${System.nanoTime()}.jpg").apply { parentFile!!.mkdirs() }
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Waiting for idle lets the app start the picker before the test reads it.
        compose.waitForIdle()
        scenario.onActivity {
            // Takes the picker request and answers it with a content uri for the new file.
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, "tz.co.julio.replica.files", file)))
        }
    }

    private fun attach(scenario: ActivityScenario<MainActivity>) {
        compose.onNodeWithContentDescription("Attach").performClick()
        compose.tap("Photos and files from gallery")
        pick(scenario)
        compose.waitForText("Review photo", 20_000)
    }

    // The review's Done, once the photo is ready (a turn runs off the main thread).
    private fun done() {
        // Done stays disabled while the photo is prepared, so the tap waits for it to become
        // enabled.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Done") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.tap("Done")
    }

    /**
     * Only dimensions are compared; decoding gives the width and height of what the server stored.
     */
    private fun size(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).run { width to height }

    @Test
    fun anAttachedPhotoIsTurnedInReviewBeforeItGoes() {
        val (chat, scenario) = start("imani@review.example", "juma@review.example", null, "Garden")
        compose.tap("Garden")
        compose.waitForComposer()
        // The owner's id is used both to check the media library and to name the outbox work.
        val owner = state.user("imani@review.example")!!.id
        // A review cancelled sends nothing up.
        attach(scenario)
        compose.tap("Cancel")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Review photo")).fetchSemanticsNodes().isEmpty() }
        // After a cancel, the library holds nothing uploaded by this user.
        assert(synchronized(state) { state.library.values.none { it.first == owner } })
        attach(scenario)
        // The rotate button is pressed only once the photo is ready, signalled by Done becoming
        // enabled.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Done") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Rotate right").performClick()
        done()
        // Staged in the draft once uploaded.
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("Send")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitFor { WorkManager.getInstance(app).getWorkInfosForUniqueWork("replica-outbox:$owner").get().isNotEmpty() }
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("replica-outbox:$owner").get()
            .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        compose.waitFor(30_000) { synchronized(state) { chat.messages.any { it.resources.isNotEmpty() } } }
        // The turned photo went, in place of the one picked.
        val sent = synchronized(state) { chat.messages.single().resources.single() }
        assertEquals("image/jpeg", sent.mime)
        // The frame follows the screen's whole pixels, so the long side may lose a row.
        val (width, height) = size(sent.bytes)
        // A quarter turn swaps the sides: 400 × 300 becomes 300 wide and 400 high, with 398 and
        // 399 also allowed.
        assert(width == 300 && height in 398..400)
    }

    @Test
    fun theAccountPhotoIsCroppedAndAGroupPhotoReviewed() {
        val (chat, scenario) = start("halima@review.example", "omari@review.example", "zuberi@review.example", "Choir")
        val me = state.user("halima@review.example")!!
        compose.tap("Settings")
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Change profile photo")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Change profile photo").performClick()
        pick(scenario)
        compose.waitForText("Adjust profile photo", 20_000)
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Save photo") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.tap("Save photo")
        compose.waitFor(30_000) { synchronized(state) { me.photo != null } }
        // The account photo arrives as a 768 × 768 square even though the picked photo was 400 ×
        // 300.
        assertEquals(768 to 768, size(me.photo!!.bytes))
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Adjust profile photo")).fetchSemanticsNodes().isEmpty() }

        compose.tap("Inbox")
        compose.tap("Choir")
        compose.waitForComposer()
        // The header shows the group's photo once the chat's details arrive.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Change group photo"), true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Change group photo", useUnmergedTree = true).performClick()
        pick(scenario)
        done()
        compose.waitFor(30_000) { synchronized(state) { chat.photo != null } }
        val (width, height) = size(chat.photo!!.bytes)
        // The group photo was not turned, so it keeps the landscape shape: 300 high and 398 to 400
        // wide.
        assert(width in 398..400 && height == 300)
    }
}

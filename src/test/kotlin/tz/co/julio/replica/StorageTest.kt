/*
 * Robolectric tests of the Storage & comfort screen, reached through Settings in MainActivity.
 * Each test signs in a fresh user and writes files into the app's folders, registering them with
 * app.mediaManager. It then checks the usage the screen shows against its limit and which files
 * remain after clears, paging, pins and limit changes. Other tests cover a failed upload staged
 * through app.transfers, which can be retried through WorkManager or cancelled. The last test
 * covers the comfort preferences stored in SharedPreferences.
 */
package tz.co.julio.replica

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tz.co.julio.replica.stubs.server.StubState

/** Storage & comfort: files the test puts into the app's media folders, what the screen shows and what stays on disk. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    /**
     * Both run in declaration order before the state field, so the device and the server exist
     * when it is read.
     */
    init {
        StubBackend.device()
        StubBackend.server
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    /**
     * One MB as the screen counts it is 1,048,576 bytes: 2*mb + mb + 1024 bytes shows as "3.0 MB".
     */
    private val mb = 1_048_576L

    private fun signedIn(name: String): StubState.User =
        state.addUser("$name Storage", "$name@storage.example", "+2557140${(10000..99999).random()}", "$name-secret-1").also { StubBackend.signedIn(it) }

    // A kept download as the media manager records it; sparse, so large sizes cost no disk.
    private fun saved(folder: String, mime: String, bytes: Long, pinned: Boolean = false): File {
        // The name is 64 random hex characters; the media manager keys its entry by it, as the
        // pinned entry's key check below relies on.
        val file = File(app.filesDir, "$folder/${(1..64).map { "0123456789abcdef".random() }.joinToString("")}")
        file.parentFile!!.mkdirs()
        // setLength makes a sparse file, so a 200 MB entry costs no disk; remember reads the
        // session's userId, so a user must be signed in first.
        RandomAccessFile(file, "rw").use { it.setLength(bytes) }
        runBlocking { app.mediaManager.remember(file, mime, app.session.userId); if (pinned) app.mediaManager.pin(file.name, true) }
        return file
    }

    private fun openStorage() {
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        compose.tap("Settings")
        compose.tap("Storage & comfort")
        compose.waitForText("Storage & Data")
    }

    private fun clear(row: Int) {
        // Rows count from 0; runCatching turns a failed assertion into false while the row's
        // button is still disabled.
        compose.waitFor { runCatching { compose.onAllNodesWithText("Clear")[row].assertIsEnabled() }.isSuccess }
        compose.onAllNodesWithText("Clear")[row].performScrollTo().performClick()
        compose.tap("Remove")
    }

    @Test
    fun usageShowsAndEachKindIsClearedOnItsOwn() {
        signedIn("halima")
        val photo = saved("private-media", "image/jpeg", 2 * mb)
        val voice = saved("private-audio", "audio/ogg", mb)
        val avatar = File(app.filesDir, "avatar-cache").apply { mkdirs() }.resolve("a".repeat(64)).apply { writeBytes(ByteArray(1024)) }
        openStorage()
        // 2 MB photo + 1 MB voice + 1 KB avatar shows as 3.0 MB of the 512 MB limit.
        compose.waitForText("3.0 MB / 512 MB")
        // Row 1 clears voice files, dropping usage to 2.0 MB, and row 2 clears the avatar cache
        // while the photo stays.
        clear(1)
        compose.waitForText("2.0 MB / 512 MB")
        assertFalse(voice.exists())
        clear(2)
        compose.waitFor { !avatar.exists() }
        assertTrue(photo.exists())
    }

    @Test
    fun downloadsPageByTwentyAndOneIsKeptOfflineThenRemoved() {
        signedIn("baraka")
        // With 21 downloads, page one lists 20 and Next shows the last one, which is pinned and
        // then removed.
        val files = (1..21).map { saved("private-media", "image/jpeg", 1024) }
        openStorage()
        compose.tap("Manage downloads")
        compose.waitFor { compose.onAllNodesWithText("Photo").fetchSemanticsNodes().size == 20 }
        compose.tap("Next")
        compose.waitFor { compose.onAllNodesWithText("Photo").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithContentDescription("Keep offline").performScrollTo().performClick()
        compose.waitFor { compose.onAllNodes(hasContentDescription("Kept offline")).fetchSemanticsNodes().isNotEmpty() }
        val pinned = runBlocking { app.mediaManager.entries() }.single { it.pinned }
        compose.onNodeWithContentDescription("Remove").performScrollTo().performClick()
        compose.waitForText("Remove local copy?")
        compose.tap("Remove")
        compose.waitFor { runBlocking { app.mediaManager.entries() }.size == 20 }
        // The only file missing from disk is the pinned one that was removed.
        assertEquals(listOf(pinned.key), files.filterNot(File::exists).map { it.name })
    }

    @Test
    fun aLowerLimitTrimsAtOnceKeepingPinnedAndDataSaverIsKept() {
        signedIn("neema")
        // A pinned 200 MB video and an unpinned 100 MB one give 300.0 MB; choosing 256 MB removes
        // the unpinned file at once, leaving 200.0 MB.
        val kept = saved("private-media", "video/mp4", 200 * mb, pinned = true)
        val old = saved("private-media", "video/mp4", 100 * mb)
        openStorage()
        compose.waitForText("300.0 MB / 512 MB")
        compose.tap("256 MB")
        compose.waitForText("200.0 MB / 256 MB")
        assertFalse(old.exists())
        assertTrue(kept.exists())
        compose.tap("Data Saver")
        // Data Saver is stored in the policy with the limit, and automatic downloads are then
        // refused.
        compose.waitFor { runBlocking { app.mediaManager.policy() } == MediaStoragePolicy(256, dataSaver = true) }
        assertFalse(runBlocking { app.mediaManager.allowAutomatic() })
    }

    @Test
    fun aRetainedUploadIsRetriedAndRemoved() {
        val user = signedIn("omari")
        val id = runBlocking {
            // The staged upload is invalidated at once, so the screen lists it as failed.
            app.transfers.stage("uploads", listOf("file" to UploadBytes("clip".toByteArray(), "video/mp4", "clip.mp4")), emptyList(), null, user.id, app.session.token)
                .also { app.transfers.invalidate(it) }
        }
        openStorage()
        compose.waitForText("Upload failed")
        compose.onNodeWithContentDescription("Retry upload").performClick()
        // Retry enqueues unique work named by the user's id and the transfer id.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("replica-transfer:${user.id}:$id").get().isNotEmpty())
        compose.onNodeWithContentDescription("Cancel upload").performClick()
        compose.waitFor { runBlocking { app.transfers.record(id) } == null }
        compose.onNodeWithText("Upload failed").assertDoesNotExist()
        // Cancel deletes the record and the prepared part file named after the id.
        assertFalse(File(app.filesDir, "prepared-transfers/${user.id}/$id-0").exists())
    }

    @Test
    fun theInboxEntranceShowsItsNameUntilMotionIsReduced() {
        signedIn("subira")
        openStorage()
        compose.tap("Animate inbox opening")
        // The typed name is saved trimmed, so "  Kazi\n" is stored as "Kazi".
        compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("  Kazi\n")
        val prefs = app.getSharedPreferences("replica-comfort", Context.MODE_PRIVATE)
        compose.waitFor { prefs.getString("inbox-name", null) == "Kazi" }
        compose.tap("Reduce motion")
        compose.waitFor { prefs.getBoolean("reduced-motion", false) }
        assertFalse(DeviceComfort.motionEnabled())
        compose.tap("Reduce motion")
        // The pop plays for half a second as the inbox shows: the clock is held to see it.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Inbox").performClick()
        compose.mainClock.advanceTimeBy(200)
        compose.onNodeWithText("Kazi").assertExists()
        compose.mainClock.autoAdvance = true
    }
}

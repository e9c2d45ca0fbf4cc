/*
 * Drives the app's media handling end to end against the stub server: each test seeds a two-person
 * chat whose one message carries generated files, signs in, launches the main activity and opens
 * the chat. The helpers build small but valid PNG, WAV and MP4 payloads so the app's real decoders
 * and players accept them. Checks then go through the UI semantics tree, Robolectric's audio track
 * and clock, the media store, and the app's private folders, whose kept copies are matched by a
 * 64-character hex file name.
 */
package tz.co.julio.replica

import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSystemClock
import tz.co.julio.replica.stubs.server.StubState
import tz.co.julio.replica.stubs.server.attach

/** A chat's media as a person meets it: a voice note played, photos viewed, a video played, a photo saved. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaViewTest {
    /**
     * Runs before the property initializers below, so the stub device is set up before the server
     * state or application context is read.
     */
    init {
        StubBackend.device()
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()

    // Zawadi's chat with Juma, holding the message Juma sent, opened from the chat list.
    private fun openChat(tag: String, files: List<Triple<String, String, ByteArray>>): StubState.Conversation {
        // The tag goes into every email and title, so each test's users and chat stay distinct
        // from those added by other tests to the same stub state.
        val me = state.addUser("Zawadi Ally", "zawadi.$tag@media.example", "+255714000001", "zawadi-secret-1")
        state.addUser("Juma Hassan", "juma.$tag@media.example", "+255714000002", "juma-secret-1")
        val chat = state.addConversation("Trip $tag", listOf(me.email, "juma.$tag@media.example"))
        val message = state.addMessage(chat, "juma.$tag@media.example", "From the trip")
        // Every triple becomes one attachment on the same message, so five triples give one
        // message with five files.
        files.forEach { (title, mime, bytes) -> state.attach(message, title, mime, bytes) }
        // Signing in has to come before the launch, so the activity starts on the chat list rather
        // than on sign-in.
        StubBackend.signedIn(me)
        ActivityScenario.launch(MainActivity::class.java)
        compose.tap("Trip $tag")
        return chat
    }

    /**
     * An 8 by 8 solid-colour image compressed at quality 100; tests pass different colours so each
     * payload's bytes are distinct.
     */
    private fun png(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    // Two seconds of 8 kHz mono 16-bit silence.
    private fun pcm() = ByteArray(32_000)

    /**
     * Writes the standard 44-byte RIFF/WAVE header in little-endian order: the chunk size is 36
     * plus the data size, then a 16-byte fmt chunk for PCM (format 1), one channel, 8000 Hz,
     * 16,000 bytes a second, 2-byte blocks and 16 bits a sample.
     */
    private fun wav(): ByteArray {
        val data = pcm()
        return ByteBuffer.allocate(44 + data.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data.size); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(8000); putInt(16_000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data.size); put(data)
        }.array()
    }

    // An MP4 holding the same two seconds, as the app's video player opens it.
    private fun mp4(): ByteArray {
        // The muxer writes to a stream, so a temporary file collects the output and is deleted
        // once its bytes are read.
        val file = File.createTempFile("clip", ".mp4")
        file.outputStream().use { out ->
            val muxer = Mp4Muxer.Builder(out).build()
            val track = muxer.addTrack(Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW).setPcmEncoding(androidx.media3.common.C.ENCODING_PCM_16BIT)
                .setChannelCount(1).setSampleRate(8000).build())
            // Four raw 16-bit samples of 8000 bytes each, that is 4000 samples or half a second at
            // 8 kHz, stamped at 0, 0.5, 1.0 and 1.5 seconds: 32,000 bytes in all, the same length
            // as the WAV.
            repeat(4) { muxer.writeSampleData(track, ByteBuffer.wrap(ByteArray(8000)), BufferInfo(it * 500_000L, 8000, androidx.media3.common.C.BUFFER_FLAG_KEY_FRAME)) }
            muxer.close()
        }
        return file.readBytes().also { file.delete() }
    }

    /**
     * A missing folder makes listFiles return null, which orEmpty turns into no files; only names
     * of exactly 64 lowercase hex characters count, so other files in the folder are ignored.
     */
    private fun kept(folder: String) = File(app.filesDir, folder).listFiles().orEmpty().filter { it.name.matches(Regex("[a-f0-9]{64}")) }

    @Test
    fun aVoiceNotePlays() {
        openChat("voice", listOf(Triple("voice.wav", "audio/wav", wav())))
        compose.waitFor(30_000) { compose.onAllNodes(hasContentDescription("Play voice message")).fetchSemanticsNodes().isNotEmpty() }
        // The whole note reaches the speaker; Robolectric's audio track takes it faster than it would sound.
        var played = 0
        // The listener is called from the audio thread, so the running total is updated and read
        // under the test instance's lock.
        val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> synchronized(this) { played += bytes.size } }
        ShadowAudioTrack.addAudioDataListener(speaker)
        try {
            compose.onAllNodesWithContentDescription("Play voice message").onFirst().performClick()
            // Waits until at least the full 32,000 bytes of PCM have been written to the track.
            compose.waitFor(30_000) { synchronized(this) { played >= pcm().size } }
        } finally {
            ShadowAudioTrack.removeAudioDataListener(speaker)
        }
        // The note is kept encrypted among the voice notes.
        val copy = kept("private-audio").single()
        // single() also asserts that exactly one file was kept; its bytes must differ from the WAV
        // as sent.
        assertFalse(copy.readBytes().contentEquals(wav()))
    }

    @Test
    fun photosShowAsAnAlbumAndOneOpensFullScreen() {
        // Five photos in one message, all the same blue PNG.
        openChat("album", (1..5).map { Triple("shore-$it.png", "image/png", png(Color.BLUE)) })
        // The album shows four tiles, the fifth counted by the "+1" overlay; both are waited for
        // before the first tile is tapped.
        compose.waitForText("+1", 30_000)
        compose.waitFor(30_000) { compose.onAllNodes(hasContentDescription("Photo")).fetchSemanticsNodes().size == 4 }
        compose.onAllNodesWithContentDescription("Photo").onFirst().performClick()
        // The full-screen viewer's title counts all five photos, not only the four tiles.
        compose.waitForText("Album · 5")
    }

    @Test
    fun aPhotoIsSavedFromFullScreen() {
        val photo = png(Color.GREEN)
        openChat("save", listOf(Triple("shore.png", "image/png", photo)))
        // Taken before the save so the notice the save posts can be waited for against it.
        val notices = app.notices()
        compose.waitFor(30_000) { compose.onAllNodes(hasContentDescription("Photo")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Photo").onFirst().performClick()
        compose.waitFor { compose.onAllNodes(hasContentDescription("Download")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Download").onFirst().performClick()
        compose.waitForNotice(notices, "Saved to Downloads / Replica.")
        // The saved file must match the PNG byte for byte, not just by name.
        assertArrayEquals(photo, savedDownload("shore.png"))
    }

    /**
     * Looks up the Downloads row by display name, builds its content URI from the row id and reads
     * the whole file back; a null cursor or stream fails the test through !!.
     */
    private fun savedDownload(name: String): ByteArray =
        app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID), "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf(name), null)!!
            .use { it.moveToFirst(); MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath(it.getLong(0).toString()).build() }
            .let { saved -> app.contentResolver.openInputStream(saved)!!.use { it.readBytes() } }

    @Test
    fun aVideoPlaysAndIsKept() {
        openChat("video", listOf(Triple("clip.mp4", "video/mp4", mp4())))
        compose.waitFor(30_000) { compose.onAllNodes(hasContentDescription("Play")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Play").onFirst().performClick()
        // The Pause description appearing shows that playback has started.
        compose.waitFor(30_000) { compose.onAllNodes(hasContentDescription("Pause")).fetchSemanticsNodes().isNotEmpty() }
        // Played online, the video is kept for later, encrypted.
        compose.waitFor(30_000) { kept("private-media").isNotEmpty() }
        // Robolectric's media store takes no video into Downloads, unlike a phone's, so saving is tried with a photo above.
    }

    @Test
    fun aKeptPhotoIsCheckedAgainAndDroppedOnceRefused() {
        val chat = openChat("check", listOf(Triple("shore.png", "image/png", png(Color.RED))))
        compose.waitFor(30_000) { compose.onAllNodes(hasContentDescription("Photo")).fetchSemanticsNodes().isNotEmpty() }
        // The preview path is built from the one resource on the one message the chat holds.
        val path = "/api/mobile/v1/library/resources/${chat.messages.single().resources.single().id}/preview"
        // A minute on, the kept copy is checked with the server before it shows again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        // 61 seconds pushes past the minute, so this fetch makes the app check the kept copy with
        // the server; it is allowed, and one copy is still kept.
        runBlocking { app.media.bytes(path, "1", "image/png") }
        assertEquals(1, kept("private-media").size)
        // Once Zawadi has left the chat, the check is refused and the copy goes.
        synchronized(state) { chat.members.remove(app.session.userId) }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        // runCatching keeps the failure so its text can be checked; the !! below fails the test if
        // the fetch succeeded.
        val refused = runCatching { runBlocking { app.media.bytes(path, "1", "image/png") } }.exceptionOrNull()
        assertEquals("This media is no longer available.", userMessage(refused!!))
        assertTrue(kept("private-media").isEmpty())
    }
}

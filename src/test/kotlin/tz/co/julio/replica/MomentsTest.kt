/*
 * Drives the Moments flows end to end on Robolectric: each UI test signs a fresh user into the
 * stub server, launches the main activity on the Feed tab, and then taps through the composer,
 * viewer or menus, or seeds server state directly. Picker requests are answered by handing a cache
 * file back as a content URI from the app's file provider. Media durations are registered with the
 * metadata retriever shadow under that same URI. Server state is also changed by the server's
 * threads, so every assertion that reads it holds synchronized(state) and polls until the app's
 * background work lands. The last test calls the limit, delete and row rules directly, with no UI.
 */
package tz.co.julio.replica

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaMetadataRetriever
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import tz.co.julio.replica.stubs.device.TransformerStandIn
import tz.co.julio.replica.stubs.server.StubState
import tz.co.julio.replica.stubs.server.addMoment
import tz.co.julio.replica.stubs.server.follow

/** Moments from the Feed tab's row: sharing a text or photo Moment, seeing one, its viewers, its actions. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MomentsTest {
    /**
     * Kotlin runs initialisers in textual order, so this runs before the rule and the fields
     * below, including state, which reads StubBackend.server; it prepares the device side and
     * touches the server first.
     */
    init {
        StubBackend.device()
        StubBackend.server
    }

    /**
     * The rule is empty because start launches the activity through ActivityScenario, not through
     * the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    private val notices = app.notices()
    /**
     * This base-36 nanosecond stamp keeps the emails, file names and chat titles made by different
     * test instances from colliding.
     */
    private val tag = System.nanoTime().toString(36)
    /**
     * start sets this, and picked needs it, so start must run before any picker is answered.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * The email is the lowercased first name plus tag, so tests may reuse a first name; the phone
     * and password are the same for every user made here.
     */
    private fun user(name: String) = state.addUser(name, "${name.substringBefore(' ').lowercase()}.$tag@moments.example", "+255716000000", "moments-secret-1")

    /**
     * Signing in before launching means the activity starts with the session already in place; the
     * Feed tap then shows the Moments row that every UI test here uses.
     */
    private fun start(me: StubState.User) {
        StubBackend.signedIn(me)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.tap("Feed")
    }

    // The system picker hands back a file of the phone.
    private fun picked(file: File) {
        // This lets the tap that opened the picker finish, so its intent is recorded before it is
        // taken below.
        compose.waitForIdle()
        scenario.onActivity {
            // This takes the most recent startActivityForResult intent; the result is delivered
            // back under that same intent.
            val picker = shadowOf(it).nextStartedActivityForResult
            // The answer is a content URI from the app's provider authority, as a picker returns,
            // rather than a file path.
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, "tz.co.julio.replica.files", file)))
        }
    }

    // The viewer's three-dot menu, once the viewer shows.
    private fun more() {
        // The viewer opens asynchronously, so this waits up to 20 s for the menu button before
        // clicking it.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("More")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("More").performClick()
    }

    private fun photo(): File {
        // A 300 by 200 single-colour bitmap is enough to produce a decodable JPEG; the colour is
        // never checked.
        val photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { Canvas(this).drawColor(Color.rgb(40, 160, 90)) }
        // The file is written at JPEG quality 90 under cache/picked, and tag in its name gives
        // each test instance its own file.
        return File(app.cacheDir, "picked/moment-$tag.jpg").apply { parentFile!!.mkdirs(); outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }

    // A file the picker offers, with the duration the phone's media reader finds in it.
    private fun clip(name: String, milliseconds: Int): File {
        // The 40 000 bytes are a repeating 0..250 pattern and are never decoded here; only the
        // registered duration gives the file a length.
        val file = File(app.cacheDir, "picked/$tag-$name").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(40_000) { (it % 251).toByte() }) }
        // The duration is registered under the exact content URI that picked returns, so the app's
        // metadata lookup on that URI matches this entry.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, FileProvider.getUriForFile(app, "tz.co.julio.replica.files", file)), MediaMetadataRetriever.METADATA_KEY_DURATION, "$milliseconds")
        return file
    }

    @Test
    fun aTextMomentIsSharedAndJoinsTheRow() {
        val me = user("Imani Lyimo")
        start(me)
        compose.onNodeWithContentDescription("New Moment").performClick()
        compose.type("Your update", "Karibu nyumbani")
        compose.tap("Share update")
        // This polls until the server holds a Moment of kind text by this user with exactly the
        // typed caption.
        compose.waitFor { synchronized(state) { state.personal.moments.any { it.user == me.id && it.caption == "Karibu nyumbani" && it.kind == "text" } } }
        // The row labels the new entry with the author's first name.
        compose.waitForText("Imani")
    }

    @Test
    fun aPhotoMomentIsUploadedThenShared() {
        val me = user("Halima Mushi")
        start(me)
        compose.onNodeWithContentDescription("New Moment").performClick()
        compose.tap("Photo or video")
        picked(photo())
        compose.tap("Upload media")
        // Done stays disabled until the upload step completes, so the wait requires an enabled
        // Done, not just any Done.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Done") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.tap("Done")
        // This notice means the media is attached but nothing is published yet; publishing needs
        // the separate Share tap.
        compose.waitForNotice(notices, "Media ready. Choose Share update to publish.")
        compose.tap("Share update")
        compose.waitFor(30_000) { synchronized(state) { state.personal.moments.any { it.user == me.id && it.kind == "photo" } } }
        // single also proves that exactly one Moment exists for this user, and the mime shows the
        // server received a JPEG.
        assertEquals("image/jpeg", synchronized(state) { state.personal.moments.single { it.user == me.id }.media!!.mime })
    }

    @Test
    fun aFriendsMomentIsSeenOnceOpened() {
        val me = user("Saidi Temba")
        val friend = user("Juma Kiwelu")
        // Following puts the friend's Moment in this user's row, which is then opened by the
        // friend's first name.
        state.follow(me, friend)
        val moment = state.addMoment(friend, "Fresh mangoes today")
        start(me)
        compose.tap("Juma")
        compose.waitForText("Fresh mangoes today")
        // Seen ids are kept in local history under moment-seen for this user; the check looks for
        // the id inside the array's serialized text.
        compose.waitFor { runBlocking { app.history.read("moment-seen", me.id) }?.optJSONArray("ids")?.toString()?.contains(moment.id) == true }
        compose.onNodeWithContentDescription("Close").performClick()
    }

    @Test
    fun theOwnerSeesWhoViewedTheirMoment() {
        val me = user("Rose Minja")
        val friend = user("Peter Nyoni")
        val moment = state.addMoment(me, "Graduation day")
        // Peter, who follows Rose, opens it on his phone.
        state.follow(friend, me)
        // A direct sign-in gives the friend a bearer token without a second app session. The raw
        // GET that follows opens the Moment as the friend, and reading its body makes the request
        // complete. origin already ends with a slash, so the api path is appended directly.
        val token = state.signIn(friend).getString("token")
        (java.net.URL("${StubBackend.server.origin}api/mobile/v1/moments/${moment.id}").openConnection() as java.net.HttpURLConnection)
            .apply { setRequestProperty("Authorization", "Bearer $token") }.inputStream.use { it.readBytes() }
        // The owner opens the app only after the view exists, so the Views list loads with it
        // present.
        start(me)
        compose.tap("Rose")
        compose.tap("Views")
        compose.waitForText("Peter Nyoni")
    }

    @Test
    fun theOwnerLetsOthersSaveSavesAndDeletesTheirMoment() {
        val me = user("Anna Shirima")
        val moment = state.addMoment(me, "Exam results day")
        start(me)
        compose.tap("Anna")
        more()
        compose.waitForText("Allow others to save")
        // onNode fails unless exactly one toggleable node is on screen, here the allow-save
        // switch; the next poll waits for the server's flag.
        compose.onNode(isToggleable()).performClick()
        compose.waitFor { synchronized(state) { moment.allowSave } }
        compose.tap("Save Moment")
        // An empty target file serves as the document chosen in the save dialog; after saving, it
        // must hold exactly the caption.
        val target = File(app.cacheDir, "picked/saved-$tag.txt").apply { parentFile!!.mkdirs(); writeText("") }
        picked(target)
        compose.waitForText("Saved to your device.")
        assertEquals("Exam results day", target.readText())
        // Delete moment asks for confirmation, which the next Delete tap gives; the Moment must
        // then be gone from the server's list.
        compose.tap("Delete moment")
        compose.tap("Delete")
        compose.waitFor { synchronized(state) { moment !in state.personal.moments } }
    }

    @Test
    fun aFriendsMomentIsReportedAndTheirProfileOpens() {
        val me = user("Msafiri Kimaro")
        val friend = user("Lucy Mrosso")
        state.follow(me, friend)
        val moment = state.addMoment(friend, "Cheap phones here")
        start(me)
        compose.tap("Lucy")
        more()
        compose.tap("Report")
        compose.type("Reason", "Selling fakes")
        compose.tap("Include this message for review")
        compose.tap("Submit report")
        compose.waitForNotice(notices, "Report submitted. Thank you.")
        // The report must carry the reporter's user id and a subject made of moment: plus the
        // Moment's id.
        assertTrue(synchronized(state) { state.reports.any { it.getInt("user_id") == me.id && it.getString("subject") == "moment:${moment.id}" } })
        // The viewer is still open after reporting, so the same menu is opened a second time.
        more()
        compose.tap("View profile")
        // Unfollow appears because the opened profile belongs to someone this user follows.
        compose.waitForText("Unfollow")
    }

    @Test
    fun aFriendsMomentsAreMuted() {
        val me = user("Grace Lema")
        val friend = user("Daudi Mbwambo")
        state.follow(me, friend)
        state.addMoment(friend, "Road trip")
        start(me)
        compose.tap("Daudi")
        more()
        compose.tap("Mute Daudi's moments")
        // Mutes are stored as (muter, muted) id pairs.
        compose.waitFor { synchronized(state) { (me.id to friend.id) in state.personal.mutes } }
        // The viewer closes, and the row drops the friend once the Moments reload.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Road trip")).fetchSemanticsNodes().isEmpty() && compose.onAllNodes(hasText("Daudi")).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * The TransformerStandIn shadow exposes clips, whose last entry is the most recent cut,
     * checked below as a millisecond (start, end) pair.
     */
    @Test
    @Config(shadows = [TransformerStandIn::class])
    fun aVideoMomentIsCutToItsLimitThenShared() {
        val me = user("Khamis Mbaga")
        start(me)
        compose.onNodeWithContentDescription("New Moment").performClick()
        compose.tap("Photo or video")
        // A 90-second video, past the 60 seconds a Moment holds without the longer-updates extra.
        picked(clip("clip.mp4", 90_000))
        compose.tap("Upload media")
        compose.waitForNotice(notices, "Media ready. Choose Share update to publish.")
        // The 90 000 ms clip is cut to its first 60 000 ms.
        assertEquals(0L to 60_000L, TransformerStandIn.clips.last())
        compose.tap("Share update")
        compose.waitFor(30_000) { synchronized(state) { state.personal.moments.any { it.user == me.id && it.kind == "video" } } }
    }

    @Test
    fun aSharedMomentOpensFromTheChat() {
        val me = user("Zuhura Kessy")
        val friend = user("Elia Mwakyusa")
        state.follow(me, friend)
        state.addMoment(friend, "Kilimanjaro sunrise")
        // The chat has both users as members by email; its tagged title is what gets tapped, both
        // in the share sheet and in the chat list.
        val chat = state.addConversation("Hikers $tag", listOf(me.email, friend.email))
        start(me)
        compose.tap("Elia")
        more()
        compose.tap("Share moment")
        compose.tap("Hikers $tag")
        // A shared Moment arrives as a chat message whose reference JSON has a moment_reference
        // key.
        compose.waitFor { synchronized(state) { chat.messages.any { it.reference?.has("moment_reference") == true } } }
        // Closing the viewer first lets the Chats tab be tapped.
        compose.onNodeWithContentDescription("Close").performClick()
        compose.tap("Chats")
        compose.tap("Hikers $tag")
        compose.tap("Shared Moment")
        // The viewer names the Moment's author.
        compose.waitForText("Elia Mwakyusa · ")
    }

    /**
     * This test uses the same shadow as the video test; here the recorded cut is the audio's.
     */
    @Test
    @Config(shadows = [TransformerStandIn::class])
    fun aPhotoMomentCarriesItsAudioSegment() {
        val me = user("Neema Temu")
        start(me)
        compose.onNodeWithContentDescription("New Moment").performClick()
        compose.tap("Photo or video")
        picked(photo())
        // The next picker answer goes to the audio chooser that Add audio opens.
        compose.tap("Add audio")
        // A 40-second song: a Moment's audio is 15 seconds at most.
        val song = clip("song.m4a", 40_000)
        picked(song)
        compose.waitForText("Choose the audio segment")
        compose.tap("Upload media")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Done") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.tap("Done")
        compose.waitForNotice(notices, "Media ready. Choose Share update to publish.")
        // The 40 000 ms song is cut to 0..15 000 ms.
        assertEquals(0L to 15_000L, TransformerStandIn.clips.last())
        compose.tap("Share update")
        // The server's audio must equal the picked file byte for byte; contentEquals is used
        // because == on arrays compares identity.
        compose.waitFor(30_000) { synchronized(state) { state.personal.moments.any { it.user == me.id && it.kind == "photo" && it.audio?.bytes?.contentEquals(song.readBytes()) == true } } }
    }

    @Test
    fun aMomentsLimitsAndDeletionFollowItsRules() {
        // Only 80 or 120 seconds with the extra on; otherwise 60.
        assertEquals(120_000L, statusVideoLimit(true, "120"))
        // With the extra off, the limit is 60 000 whatever is asked for; with it on, 90 is not an
        // accepted value, so that case also falls back to 60 000.
        assertEquals(60_000L, statusVideoLimit(false, "120"))
        assertEquals(60_000L, statusVideoLimit(true, "90"))
        // A segment of 1 s up to the limit, inside the video.
        assertTrue(validStatusSegment(30_000, 60_000, 90_000, 60_000))
        // The arguments are read as start and length, against a 90 000 ms video and a 60 000 ms
        // limit: 30 000 + 60 000 ends exactly at the video's end, 40 000 + 60 000 = 100 000 runs
        // past it, and 500 ms is under the 1 s minimum.
        assertTrue(!validStatusSegment(40_000, 60_000, 90_000, 60_000) && !validStatusSegment(0, 500, 90_000, 60_000))
        // Only the owner deletes, never an official Moment.
        val moment = org.json.JSONObject().put("id", "01HZY3K5V8M2Q4R6T8W0X2Y4Z6").put("user_id", 7)
        // put returns the same object, so official is set on moment itself; that put comes last in
        // the && chain, after both owner checks have already run.
        assertTrue(canDeleteMoment(moment, 7) && !canDeleteMoment(moment, 8) && !canDeleteMoment(moment.put("official", true), 7))
        // The row keeps active Moments once each, of the author asked for.
        val now = System.currentTimeMillis()
        // The two id 1 entries collapse into one, and id 2 expired 1 ms before now, so it is
        // dropped.
        val items = org.json.JSONArray(listOf(
            org.json.JSONObject().put("id", "1").put("user_id", 7).put("expires_at", java.time.Instant.ofEpochMilli(now + 60_000).toString()),
            org.json.JSONObject().put("id", "1").put("user_id", 7).put("expires_at", java.time.Instant.ofEpochMilli(now + 60_000).toString()),
            org.json.JSONObject().put("id", "2").put("user_id", 8).put("expires_at", java.time.Instant.ofEpochMilli(now - 1).toString()),
        ))
        // A null author means any author, and only id 1 survives.
        assertEquals(listOf("1"), UpdateCache.moments(org.json.JSONObject().put("items", items), null, now, 0).map { it.getString("id") })
        // Author 8 gets nothing, because that author's only Moment has expired.
        assertEquals(emptyList<String>(), UpdateCache.moments(org.json.JSONObject().put("items", items), 8, now, 0).map { it.getString("id") })
    }
}

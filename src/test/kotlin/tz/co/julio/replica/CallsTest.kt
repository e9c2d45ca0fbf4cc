/*
 * Drives the app's calling features end to end under Robolectric. Each test seeds users and
 * conversations in the shared stub server state, signs one person in, and launches MainActivity or
 * IncomingCallActivity. It then acts through Compose semantics and checks both the app's call
 * state and what the server recorded. The other party has no screen: asOther signs them in and
 * feeds their requests straight to the stub's answer function. An incoming call travels from push
 * registration, to an FCM payload handed to ReplicaPushService, to queued WorkManager jobs
 * released by the test, and on to a Telecom call with a full-screen notification.
 */
package tz.co.julio.replica

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import android.content.Intent
import androidx.core.telecom.CallEndpointCompat
import android.os.Looper
import java.time.Duration
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import io.livekit.android.room.track.CameraPosition
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import tz.co.julio.replica.stubs.device.FirebaseMessagingStandIn
import tz.co.julio.replica.stubs.device.LiveKitStandIn
import tz.co.julio.replica.stubs.device.LocalParticipantStandIn
import tz.co.julio.replica.stubs.device.LocalVideoTrackStandIn
import tz.co.julio.replica.stubs.device.TelecomStandIn
import tz.co.julio.replica.stubs.server.StubCall
import tz.co.julio.replica.stubs.server.StubState
import tz.co.julio.replica.stubs.server.addPost
import tz.co.julio.replica.stubs.server.answer
import tz.co.julio.replica.stubs.server.delivered
import tz.co.julio.replica.stubs.server.follow

/** Calls from the app's start: placing one from a chat, ringing, answering, the controls, the room's tools and the history. */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [tz.co.julio.replica.stubs.device.LiveKitStandIn::class, tz.co.julio.replica.stubs.device.RoomStandIn::class,
        tz.co.julio.replica.stubs.device.ParticipantStandIn::class, LocalParticipantStandIn::class, tz.co.julio.replica.stubs.device.TrackStandIn::class,
        tz.co.julio.replica.stubs.device.LocalAudioTrackStandIn::class, LocalVideoTrackStandIn::class, TelecomStandIn::class, FirebaseMessagingStandIn::class],
    instrumentedPackages = ["io.livekit.android", "androidx.core.telecom"],
)
class CallsTest {
    /**
     * Kotlin runs init blocks and property initialisers in declaration order, so the device and
     * server are set up before the properties below read server.state and the application.
     */
    init {
        StubBackend.device()
        StubBackend.server
    }

    /**
     * An empty rule owns no activity, so each test launches its own through ActivityScenario and
     * the rule finds whatever Compose content is showing.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    /**
     * Passed to waitForNotice when the recap test looks for its confirmation.
     */
    private val notices = app.notices()
    /**
     * Set by every helper that launches MainActivity; reading it before a launch throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: ActivityScenario<MainActivity>

    private fun user(email: String) = state.user(email) ?: state.addUser(email.substringBefore('@').replaceFirstChar(Char::uppercase), email, "+2557${email.hashCode().toString().takeLast(8)}", "$email-secret")

    /**
     * Both people are made to exist before the conversation refers to them by address; the title
     * is the text tests tap in the chat list.
     */
    private fun chat(me: String, other: String, title: String): StubState.Conversation {
        user(me); user(other)
        return state.addConversation(title, listOf(me, other))
    }

    /** What the other person's phone asks of the server. */
    private fun asOther(email: String, method: String, path: String, body: JSONObject = JSONObject()): JSONObject {
        // Signs in afresh for every request to get a bearer token, then answers it with the
        // headers a phone would send and returns only the JSON body. For example, path
        // "rooms/7/leave" reaches /api/mobile/v1/rooms/7/leave.
        val token = state.signIn(user(email)).getString("token")
        return state.answer(method, "/api/mobile/v1/$path", mapOf("authorization" to "Bearer $token", "content-type" to "application/json", "host" to "127.0.0.1"), body.toString()).second
    }

    /**
     * Takes the last room for this chat in the stub's map, so after a call back it finds the newer
     * room; last throws if the chat has none. It reads under the state's lock because the app's
     * requests may change the rooms while the test reads.
     */
    private fun room(chat: StubState.Conversation): StubCall = synchronized(state) { state.calls.rooms.values.last { it.conversation == chat.id } }

    /** Signs in, opens the chat and places the call with its button. */
    private fun call(me: String, chat: StubState.Conversation, kind: String): StubCall {
        // Both permissions are granted before launch, since this helper places audio and video
        // calls alike.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        StubBackend.signedIn(user(me))
        main = ActivityScenario.launch(Intent(app, MainActivity::class.java))
        compose.tap(chat.title)
        compose.waitForComposer()
        compose.onNodeWithContentDescription(kind).performClick()
        // Once this text shows, the room exists on the server and room(chat) can find it.
        compose.waitForText("Waiting for an answer")
        return room(chat)
    }

    /**
     * Reads the local participant's shadow from the newest LiveKit room. Checks then see what the
     * engine actually published, such as the microphone, the camera track and data messages, not
     * just the app's own state.
     */
    private fun local() = Shadow.extract<LocalParticipantStandIn>(LiveKitStandIn.rooms.last().real.localParticipant)

    // Queued work runs once the phone's network lets it.
    private fun runWork(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
        .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }

    // FCM hands the app's service the newest data of this type the stub sent to this phone.
    private fun deliver(type: String) {
        // Looks up what the stub sent to the token this phone registered and takes the newest
        // entry of this type, so a repeated delivery replays the latest payload; last throws if
        // none of that type was sent. The push service is built through Robolectric and called
        // directly, as FCM would.
        val data = state.delivered(FirebaseMessagingStandIn.token!!).last { it["type"] == type }
        Robolectric.buildService(ReplicaPushService::class.java).create().get().onMessageReceived(RemoteMessage.Builder("replica@fcm.googleapis.com").setData(data).build())
    }

    /** The other person calls; the stub's push reaches this phone as FCM hands it over, and its check runs. */
    private fun ringing(me: String, caller: String, chat: StubState.Conversation): Pair<String, Intent> {
        grantNotifications()
        // This phone registered for push, as the app's start registers it.
        FirebaseMessagingStandIn.reset()
        // Initialising the default FirebaseApp a second time would throw, so it is only
        // initialised when none exists yet.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        val session = StubBackend.signedIn(user(me))
        PushRegistration.schedule(app)
        // Re-runs the registration work on every pass until the stub holds a push entry for this
        // session's token, in case the job was not queued on the first pass.
        compose.waitFor { runWork("replica-push-registration"); state.pushes[session.token] != null }
        // The caller opens an audio room in the chat; its id also names the per-call work
        // "replica-incoming-<id>" released two lines below.
        val id = asOther(caller, "POST", "rooms", JSONObject().put("conversation_id", chat.id).put("call_kind", "audio").put("title", chat.title)).getString("room_id")
        deliver("incoming-call")
        runWork("replica-incoming-$id")
        // Ringing is confirmed by the Telecom shadow's last call reaching "ringing", not just by
        // the notification.
        compose.waitFor { TelecomStandIn.calls.lastOrNull()?.state?.value == "ringing" }
        // The ringing notification's full-screen intent opens the incoming call's screen.
        val ring = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last { it.fullScreenIntent != null }
        // savedIntent unwraps the PendingIntent, so the test can launch the activity it would
        // start.
        return id to shadowOf(ring.fullScreenIntent).savedIntent
    }

    /**
     * onActivity runs its block on the main thread and returns after it, so screen is assigned
     * before the wait and the return.
     */
    private fun incoming(ring: Intent): IncomingCallActivity {
        lateinit var screen: IncomingCallActivity
        ActivityScenario.launch<IncomingCallActivity>(ring).onActivity { screen = it }
        compose.waitForText("Incoming call")
        return screen
    }

    /** Signs in as one who follows the other, whose post the Feed shows: a tap on its author opens their card. */
    private fun follows(me: StubState.User, other: StubState.User) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        state.follow(me, other)
        // The Feed shows this post, and a tap on its author name opens the author's card.
        state.addPost(other, "Back at the workshop")
        StubBackend.signedIn(me)
        main = ActivityScenario.launch(Intent(app, MainActivity::class.java))
    }

    // Pendo's audio call in a chat with Rehema, connected, with the room's tools open.
    private fun roomTools(title: String): StubCall {
        val room = call("pendo@calls.example", chat("pendo@calls.example", "rehema@calls.example", title), "Audio call")
        // The options menu is opened only after the engine reports the call connected.
        compose.waitFor { app.calls.state.value.connected }
        compose.onNodeWithContentDescription("Call options").performClick()
        compose.tap("Room")
        return room
    }

    /**
     * POST_NOTIFICATIONS lets the app post the ringing notification on Android 13 and later;
     * RECORD_AUDIO is granted alongside it.
     */
    private fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)

    @Test
    fun anIncomingCallRingsAndIsAnsweredFromItsScreen() {
        val chat = chat("chiku@calls.example", "dalila@calls.example", "Market day")
        val (id, ring) = ringing("chiku@calls.example", "dalila@calls.example", chat)
        // The caller joins the media room before the callee answers, so the answered call has
        // someone in it.
        asOther("dalila@calls.example", "POST", "rooms/$id/media/join")
        incoming(ring)
        compose.onNodeWithContentDescription("Accept").performClick()
        // Accepting opens the app on the call, which answers it.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("MainActivity", opened.component?.shortClassName?.substringAfterLast('.'))
        // Robolectric only records startActivity, so the test launches the recorded intent itself.
        ActivityScenario.launch<MainActivity>(opened)
        compose.waitForText("Dalila")
        // A timer in its first ten seconds, such as 0:04, begins with "0:0".
        compose.waitForText("0:0")
        assertEquals("accepted", room(chat).call)
        assertEquals("active", TelecomStandIn.calls.last().state.value)
    }

    @Test
    fun aDeclinedCallStopsRingingAndTheServerKnows() {
        val chat = chat("eshe@calls.example", "faraji@calls.example", "Choir")
        val (id, ring) = ringing("eshe@calls.example", "faraji@calls.example", chat)
        val screen = incoming(ring)
        compose.onNodeWithContentDescription("Decline").performClick()
        compose.waitFor { screen.isFinishing }
        assertEquals("declined", room(chat).call)
        assertEquals("ended", TelecomStandIn.calls.last().state.value)
        // opt gives null for a missing key, and takeIf turns anything but true into null. The
        // check therefore passes whether the state drops "ringing" or sets it to false.
        assertEquals(null, asOther("faraji@calls.example", "GET", "calls/push/$id/state").opt("ringing").takeIf { it == true })
    }

    @Test
    fun ringingStopsWhenTheCallerHangsUp() {
        val chat = chat("gift@calls.example", "hamisi@calls.example", "Dinner")
        val (id, ring) = ringing("gift@calls.example", "hamisi@calls.example", chat)
        val screen = incoming(ring)
        // The caller leaves before anyone answers.
        asOther("hamisi@calls.example", "POST", "rooms/$id/leave")
        // The server's cancel stops the ringing: its notification and the system's call end.
        deliver("cancel-call")
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.none { it.fullScreenIntent != null })
        compose.waitFor { TelecomStandIn.calls.last().state.value == "ended" }
        // A late copy of the ring doesn't ring again.
        deliver("incoming-call")
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.none { it.fullScreenIntent != null })
        // The screen asks every three seconds whether the call still rings.
        compose.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); screen.isFinishing }
        // A call that was never answered and was cancelled by the caller is recorded as "missed".
        assertEquals("missed", room(chat).call)
    }

    @Test
    fun theCallsControlsTurnTheMicrophoneCameraAudioRouteAndHold() {
        val chat = chat("imara@calls.example", "jabari@calls.example", "Studio")
        val room = call("imara@calls.example", chat, "Video call")
        val me = user("imara@calls.example").id
        // A video call starts with the microphone on and the camera published; the server's camera
        // map, keyed by user id, confirms the latter.
        compose.waitFor { app.calls.state.value.mic && synchronized(state) { room.camera[me] == true } }
        compose.onNodeWithContentDescription("Microphone").performClick()
        // Both the app's state and the participant shadow are checked, so the switch and the
        // engine agree.
        compose.waitFor { !app.calls.state.value.mic && !local().microphone }
        compose.onNodeWithContentDescription("Camera").performClick()
        compose.waitFor { synchronized(state) { room.camera[me] == false } }
        compose.onNodeWithContentDescription("Audio").performClick()
        compose.tap("Speaker")
        compose.waitFor { TelecomStandIn.calls.last().endpoint.value.type == CallEndpointCompat.TYPE_SPEAKER }
        // The system holds the call: the microphone stays off until it resumes.
        compose.onNodeWithContentDescription("Microphone").performClick()
        compose.waitFor { app.calls.state.value.mic }
        // hold is a suspend function, so it is called inside runBlocking from the test thread.
        kotlinx.coroutines.runBlocking { TelecomStandIn.calls.last().hold(true) }
        compose.waitFor { !app.calls.state.value.mic }
        kotlinx.coroutines.runBlocking { TelecomStandIn.calls.last().hold(false) }
        compose.waitFor { app.calls.state.value.mic }
    }

    @Test
    fun theCameraIsSwitchedAndAnAudioProfileChosenInAVideoCall() {
        val chat = chat("zawadi@calls.example", "yusuf@calls.example", "Rehearsal")
        call("zawadi@calls.example", chat, "Video call")
        compose.waitFor { app.calls.state.value.camera && app.calls.state.value.mic }
        // The camera track's shadow is taken before switching, so the same track's position can be
        // read afterwards.
        val camera = Shadow.extract<LocalVideoTrackStandIn>(local().cameraTrack)
        compose.onNodeWithContentDescription("Call options").performClick()
        compose.tap("Switch camera")
        compose.waitFor { camera.position == CameraPosition.BACK }
        // With the camera off there is no camera to switch.
        compose.onNodeWithContentDescription("Camera").performClick()
        compose.waitFor { !app.calls.state.value.camera }
        compose.onNodeWithContentDescription("Call options").performClick()
        // assertIsNotEnabled fails both when the item is missing and when it is enabled.
        compose.onNodeWithText("Switch camera").assertIsNotEnabled()
        // Closes the options menu before the Audio control is used.
        Espresso.pressBack()
        compose.onNodeWithContentDescription("Audio").performClick()
        // The advanced voice presets come with a Sparks extra only.
        compose.waitForText("Low data")
        // A count of zero shows the preset is left out of the list, not merely hidden below it.
        compose.onAllNodesWithText("Studio voice").assertCountEquals(0)
        compose.tap("Low data")
        // The microphone is published again with the profile's options.
        compose.waitFor { local().audio?.audioBitrate == 16_000 && app.calls.state.value.mic }
    }

    @Test
    fun aDeclinedCallEndsOnTheCallersPhone() {
        val chat = chat("upendo@calls.example", "vumilia@calls.example", "Errands")
        val room = call("upendo@calls.example", chat, "Audio call")
        // The callee declines through the server only; the caller's phone learns of it by polling.
        asOther("vumilia@calls.example", "POST", "calls/incoming/${room.id}", JSONObject().put("action", "decline"))
        // The call's state is asked every two seconds.
        compose.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); app.calls.state.value.roomId == null }
        // A decline is no connection failure.
        assertEquals(null, app.calls.state.value.error)
        // The chat's composer showing again means the screen has gone from the call back to the
        // chat.
        compose.waitForComposer()
    }

    @Test
    fun theScreenIsSharedOnceAndroidConsents() {
        val chat = chat("kito@calls.example", "lulu@calls.example", "Slides")
        val room = call("kito@calls.example", chat, "Video call")
        compose.onNodeWithContentDescription("Call options").performClick()
        compose.tap("Share screen")
        // The test answers the system's consent screen as the person would.
        main.onActivity { activity ->
            val consent = shadowOf(activity).peekNextStartedActivityForResult()
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        }
        // The server records the sharer by user id, and the participant shadow confirms the screen
        // track was published.
        compose.waitFor { app.calls.state.value.sharing && synchronized(state) { room.sharing == user("kito@calls.example").id } }
        assertTrue(local().sharing)
    }

    @Test
    fun aCallsRecapIsSaved() {
        val chat = chat("mosi@calls.example", "neema@calls.example", "Planning")
        // The recap is a Sparks extra, which the test installs as a purchase would.
        synchronized(state) { user("mosi@calls.example").extras += "meeting-highlights" }
        val room = call("mosi@calls.example", chat, "Audio call")
        compose.onNodeWithContentDescription("Call options").performClick()
        compose.tap("Meeting recap")
        // The blank line splits the text into two key points, as the two-item array below shows.
        compose.type("Decisions", "Start on Monday\n\nHire two painters")
        compose.tap("Save privately to my account")
        compose.tap("Save recap")
        compose.waitForNotice(notices, "Recap saved in Sparks")
        // single fails if no recap, or more than one, was saved for the room.
        assertEquals("[\"Start on Monday\",\"Hire two painters\"]", synchronized(state) { room.highlights.single().getJSONArray("key_points").toString() })
    }

    @Test
    fun theRoomsToolsRaiseAHandAndRecordADecision() {
        val room = roomTools("Board")
        compose.tap("Raise hand")
        compose.waitForText("Lower hand")
        assertTrue(synchronized(state) { user("pendo@calls.example").id in room.hands })
        // Several nodes carry this text; the first is clicked.
        compose.onAllNodesWithText("Decisions").onFirst().performClick()
        compose.type("Decision", "Meet every Friday")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitForText("Meet every Friday")
        compose.tap("Confirm")
        // The decision starts unconfirmed; the Confirm tap has to reach the server as the
        // "confirmed" status.
        compose.waitFor { synchronized(state) { room.list("decisions").single().getString("status") == "confirmed" } }
    }

    @Test
    fun theRoomsActionsGoToTheChosenPersonAndItsTimersCountDown() {
        val room = roomTools("Crew")
        compose.onAllNodesWithText("Actions").onFirst().performClick()
        // Tapping a name picks the assignee; only Pendo and Rehema belong to the call's chat.
        compose.tap("Pendo")
        compose.type("Action", "Book the hall")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitFor { synchronized(state) { room.list("actions").isNotEmpty() } }
        // optInt returns 0 when the field is missing, which no user id equals here.
        assertEquals(user("pendo@calls.example").id, synchronized(state) { room.list("actions").single().optInt("assigned_participant_id") })
        compose.onAllNodesWithText("Timers").onFirst().performClick()
        compose.tap("5 min")
        // A five-minute timer reads 4:59 down to 4:50 in its first ten seconds, and each of those
        // contains "4:5".
        compose.waitFor { compose.onAllNodes(hasText("4:5", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theCallHistoryPagesStarsExpiresAndCallsBack() {
        val chat = chat("salma@calls.example", "tatu@calls.example", "Family")
        // Salma's own call, the oldest, is the only one she may expire.
        val own = asOther("salma@calls.example", "POST", "rooms", JSONObject().put("conversation_id", chat.id).put("call_kind", "audio").put("title", "Salma's call")).getString("room_id")
        asOther("salma@calls.example", "POST", "rooms/$own/leave")
        // Twenty-three calls from Tatu plus Salma's own make 24 rooms in the chat; the newest,
        // "Family call 23", shows first.
        repeat(23) {
            val id = asOther("tatu@calls.example", "POST", "rooms", JSONObject().put("conversation_id", chat.id).put("call_kind", "audio").put("title", "Family call ${it + 1}")).getString("room_id")
            asOther("tatu@calls.example", "POST", "rooms/$id/leave")
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        StubBackend.signedIn(user("salma@calls.example"))
        main = ActivityScenario.launch(Intent(app, MainActivity::class.java))
        compose.tap("Calls")
        compose.waitForText("Family call 23")
        // The older page loads as the list nears its end.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Family call 4"))
        // Scrolling on to Salma's call, the oldest, brings the last page into the list.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Salma's call"))
        compose.onAllNodesWithContentDescription("Star").onFirst().performClick()
        // The check only asks that some room is starred by Salma, since the first star on screen
        // depends on the scroll position.
        compose.waitFor { synchronized(state) { state.calls.rooms.values.any { user("salma@calls.example").id in it.starred } } }
        compose.onNodeWithContentDescription("Expire now").performClick()
        // getValue throws if the room is gone from the map, so an expired room must stay listed
        // with Salma in its expired set.
        compose.waitFor { synchronized(state) { user("salma@calls.example").id in state.calls.rooms.getValue(own).expired } }
        // Calling back places a new call in the same chat; room(chat) then returns that newer
        // room, which is why it reads "ringing".
        compose.onAllNodesWithContentDescription("Call back").onFirst().performClick()
        compose.waitForText("Waiting for an answer")
        assertEquals(chat.id, room(chat).conversation)
        assertEquals("ringing", room(chat).call)
    }

    @Test
    fun aCallPlacedFromAChatRingsThenCountsOnceAnswered() {
        val chat = chat("amani@calls.example", "baraka@calls.example", "Roof repair")
        val room = call("amani@calls.example", chat, "Audio call")
        // A newly placed call is "ringing", with only the other member invited.
        assertEquals("ringing", room.call)
        assertEquals(setOf(user("baraka@calls.example").id), room.invited)
        // The engine joined the media room with the microphone on.
        compose.waitFor { local().microphone && app.calls.state.value.mic }
        // The other side answers on their phone and joins the media room.
        asOther("baraka@calls.example", "POST", "calls/incoming/${room.id}", JSONObject().put("action", "accept"))
        asOther("baraka@calls.example", "POST", "rooms/${room.id}/media/join")
        compose.waitForText("0:0")
        compose.waitForText("Baraka")
        // Ending the call stops its service and leaves the room.
        compose.onNodeWithContentDescription("End call").performClick()
        // Leaving removes the caller from the room's present set on the server.
        compose.waitFor { synchronized(state) { user("amani@calls.example").id !in room.present } }
        compose.waitForComposer()
        assertEquals(null, app.calls.state.value.roomId)
        // Ending the call must have stopped ActiveCallService, the most recently stopped service
        // that Robolectric records.
        assertEquals(ActiveCallService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun aMemberWhoJoinsTheChatDuringItsCallWaitsUntilTheHostLetsThemIn() {
        val chat = chat("mosi@calls.example", "nuru@calls.example", "Night shift")
        val id = asOther("mosi@calls.example", "POST", "rooms", JSONObject().put("conversation_id", chat.id).put("call_kind", "audio").put("title", "Night shift")).getString("room_id")
        // The host joins the media room, so the call is live when Lulu tries to join.
        asOther("mosi@calls.example", "POST", "rooms/$id/media/join")
        // Lulu is added to the chat once its call rang: the call didn't ring her.
        synchronized(state) { chat.members += user("lulu@calls.example").id }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        StubBackend.signedIn(user("lulu@calls.example"))
        main = ActivityScenario.launch(Intent(app, MainActivity::class.java))
        compose.tap(chat.title)
        compose.waitForComposer()
        compose.onNodeWithContentDescription("Audio call").performClick()
        // As Lulu was never invited, joining puts her in the host's waiting list instead of the
        // room.
        compose.waitForText("Waiting for the host to let you in")
        asOther("mosi@calls.example", "POST", "rooms/$id/participants/${user("lulu@calls.example").id}/admit")
        // The app asks every 3 s whether it was let in.
        compose.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); app.calls.state.value.roomId == id }
        compose.waitFor { synchronized(state) { user("lulu@calls.example").id in room(chat).present } }
    }

    @Test
    fun someoneFromAnotherChatIsInvitedIntoTheCall() {
        val chat = chat("pili@calls.example", "rehema@calls.example", "Harvest plan")
        // The second chat gives Pili a contact, Saida, who is outside this call's chat.
        chat("pili@calls.example", "saida@calls.example", "Seed order")
        val room = call("pili@calls.example", chat, "Audio call")
        asOther("rehema@calls.example", "POST", "calls/incoming/${room.id}", JSONObject().put("action", "accept"))
        asOther("rehema@calls.example", "POST", "rooms/${room.id}/media/join")
        compose.waitForText("0:0")
        // The server answers once the sheet is drawn, as on a phone. Here the test's coroutines may
        // resume off the main thread, and an answer landing while the sheet first composes is lost.
        synchronized(state) {
            compose.onNodeWithContentDescription("Add people").performClick()
            compose.waitForText("Add person")
        }
        compose.tap("Saida")
        compose.waitFor { synchronized(state) { user("saida@calls.example").id in room.invited } }
        // The invite also goes out over the room's data channel as a JSON message whose command is
        // "invite".
        compose.waitFor { local().data.any { JSONObject(it).optString("command") == "invite" } }
    }

    @Test
    fun aPersonIsCalledFromTheirCardTwiceThroughOneDirectChat() {
        val me = user("wema@calls.example")
        val friend = user("yusuf@calls.example")
        follows(me, friend)
        // Each kind of call is placed from the card and ended before the next one.
        listOf("Audio call", "Video call").forEach { kind ->
            compose.tap("Feed")
            compose.tap("Yusuf")
            compose.onNodeWithContentDescription(kind).performClick()
            compose.waitForText("Waiting for an answer")
            compose.onNodeWithContentDescription("End call").performClick()
            compose.waitFor { app.calls.state.value.roomId == null }
        }
        // single proves both calls went through one direct conversation; a second chat with the
        // same two members would make it throw.
        val chat = synchronized(state) { state.conversations.single { it.members.toSet() == setOf(me.id, friend.id) } }
        // Rooms are compared in the order the map holds them: first the audio call, then the video
        // call.
        assertEquals(listOf(chat.id to "audio", chat.id to "video"), synchronized(state) { state.calls.rooms.values.map { it.conversation to it.kind } })
    }

    @Test
    fun aPersonNoLongerOnTheServerIsNotCalledAndTheirCardSaysWhy() {
        val friend = user("zena@calls.example")
        follows(user("xavier@calls.example"), friend)
        compose.tap("Feed")
        compose.waitForText("Back at the workshop")
        // A follower since the feed loaded: the card shows two once it has the server's copy.
        state.follow(user("wanjiru@calls.example"), friend)
        compose.tap("Zena")
        compose.waitForText("2 followers")
        // Removing the user from the stub's list makes the server's lookups for them fail.
        synchronized(state) { state.users.remove(friend) }
        compose.onNodeWithContentDescription("Audio call").performClick()
        compose.waitForText("This person is not available.")
        // Refused before a room was made: the server holds no rooms and the app has no call.
        assertTrue(state.calls.rooms.isEmpty() && app.calls.state.value.roomId == null)
    }
}

/*
 * Exercises push end to end under Robolectric. The app registers its FCM token with the stub
 * server, the stub records each push it sends, and deliver passes the newest push of a type to a
 * fresh ReplicaPushService, as FCM would. The service's follow-up work goes through WorkManager,
 * and queued jobs run only after runWork marks their constraints met. For that reason every wait
 * polls runWork before checking the stub state or the notifications. Notifications are found by
 * id: either a chat's id or the hash of a key string. tap, act and answerPermission stand in for
 * Android delivering a content intent, an action broadcast and a permission result.
 */
package tz.co.julio.replica

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.json.JSONObject
import tz.co.julio.replica.stubs.device.FirebaseMessagingStandIn
import tz.co.julio.replica.stubs.server.StubState
import tz.co.julio.replica.stubs.server.addBusinessThread
import tz.co.julio.replica.stubs.server.addGroupEvent
import tz.co.julio.replica.stubs.server.announceRelease
import tz.co.julio.replica.stubs.server.businessReply
import tz.co.julio.replica.stubs.server.delivered
import tz.co.julio.replica.stubs.server.personalActivity
import tz.co.julio.replica.stubs.server.push
import tz.co.julio.replica.stubs.server.remindGroupEvent
import tz.co.julio.replica.stubs.server.remindTogether
import tz.co.julio.replica.stubs.server.rsvp
import tz.co.julio.replica.stubs.server.sendDueReminders

/** Push from the app's start: registration, what FCM delivers to the app's service, the workers it starts and their notifications. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FirebaseMessagingStandIn::class])
class PushTest {
    /**
     * Sets up the stub device and starts the stub server before the fields below read its state;
     * the bare read is there only for that effect.
     */
    init {
        StubBackend.device()
        StubBackend.server
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    /**
     * A getter, so each use takes a fresh shadow of the NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Set by start, and replaced each time tap relaunches the activity.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun firebase() {
        FirebaseMessagingStandIn.reset()
        // FirebaseInitProvider starts Firebase from the app's Firebase strings as the process starts.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
    }

    private fun user(name: String) = state.addUser(name, "${name.substringBefore(' ').lowercase()}@push.example", "+2557${name.hashCode().toString().takeLast(8)}", "push-secret-1")

    /** Signed in, the app started and this phone registered for push, as the app's start registers it. */
    private fun start(me: StubState.User): SecureSession {
        // Signs in without waiting; the wait below runs queued work until the registration has
        // reached the stub.
        val session = StubBackend.signedIn(me)
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java))
        // The registration has ended too, so a later one is not kept out as a repeat of it.
        compose.waitFor { runWork(); state.pushes[session.token] != null && WorkManager.getInstance(app).getWorkInfosForUniqueWork("replica-push-registration").get().all { it.state.isFinished } }
        return session
    }

    // Queued work runs once the phone's network lets it.
    private fun runWork() = WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }

    // FCM hands the app's service the newest data of this type the stub sent to this phone's token.
    private fun deliver(type: String, extra: Map<String, String> = emptyMap()) {
        // last fails if the stub never sent this type to the token; entries of extra replace sent
        // ones with the same key, so mapOf("version_code" to "79") overrides the sent version
        // code.
        val data = state.delivered(FirebaseMessagingStandIn.token!!).last { it["type"] == type } + extra
        // A new service for each message, built and created as Android would, then given the data
        // as a RemoteMessage.
        Robolectric.buildService(ReplicaPushService::class.java).create().get().onMessageReceived(RemoteMessage.Builder("replica@fcm.googleapis.com").setData(data).build())
    }

    private fun shown(id: Int): Notification {
        // Polls and runs queued work on each pass, since some notifications appear only after a
        // worker runs.
        compose.waitFor { runWork(); notifications.getNotification(id) != null }
        return notifications.getNotification(id)
    }

    /**
     * A keyed notification's id is the key's hash code; an Int such as a chat id goes to the other
     * overload, and an Int's hashCode is the Int itself.
     */
    private fun shown(about: String) = shown(about.hashCode())

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    /**
     * onActivity runs the block on the main thread and returns after it, so model is set when it
     * is read.
     */
    private fun model(): InboxModel { var model: InboxModel? = null; scenario.onActivity { model = ViewModelProvider(it)[InboxModel::class.java] }; return model!! }

    // A tap on the notification, the app closed: Android starts MainActivity with its intent.
    private fun tap(notification: Notification) {
        // Closing first makes the relaunch a fresh start from the notification's saved intent, as
        // from a closed app.
        scenario.close()
        scenario = ActivityScenario.launch(shadowOf(notification.contentIntent).savedIntent)
    }

    private fun chat(me: StubState.User, other: StubState.User, title: String) = state.addConversation(title, listOf(me.email, other.email))

    @Test
    fun thePhoneRegistersAtTheStartAndAgainWhenFcmRenewsItsToken() {
        val session = start(user("Asha Push"))
        // The stub maps each session token to the FCM token that phone registered.
        assertEquals(FirebaseMessagingStandIn.token, state.pushes[session.token])
        // rotate hands back a new token, which the service then receives as FCM would announce it.
        val renewed = FirebaseMessagingStandIn.rotate()
        Robolectric.buildService(ReplicaPushService::class.java).create().get().onNewToken(renewed)
        compose.waitFor { runWork(); state.pushes[session.token] == renewed }
    }

    @Test
    fun notificationsTurnedOffInAndroidUnregisterThePhone() {
        val session = start(user("Baraka Push"))
        // Turned off only on Android's side; the app learns of this when it resumes.
        notifications.setNotificationsEnabled(false)
        // Back from Android's settings: the app resumes.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // The server forgets the phone first, then the worker drops the FCM token.
        compose.waitFor { runWork(); state.pushes[session.token] == null && FirebaseMessagingStandIn.token == null }
        // Auto-init stays off, so the messaging library does not create a new token by itself.
        assertFalse(FirebaseMessagingStandIn.autoInit)
    }

    @Test
    fun aNewMessageSyncsItsChatAndNotifiesUnlessThatChatIsOpen() {
        val me = user("Chausiku Push")
        val other = user("Dotto Push")
        val harvest = chat(me, other, "Harvest crew")
        app.session.notificationPreviews = true
        start(me)
        compose.tap("Harvest crew")
        compose.waitForComposer()
        // The chat counts as open once its page from the server is shown.
        compose.waitFor { app.activeConversation == harvest.id }
        state.addMessage(harvest, other.email, "Crates are loaded")
        deliver("message")
        compose.waitForIdle()
        // No notification while the chat is open; waitForIdle lets any posting finish before the
        // check.
        assertNull(notifications.getNotification(harvest.id.hashCode()))
        // Leaving the chat makes the next message notify.
        Espresso.pressBack()
        val second = state.addMessage(harvest, other.email, "Leaving at six")
        deliver("message")
        // The sync stores the chat's new messages; the preview fills in the sender and text.
        compose.waitFor { runWork(); runBlocking { app.history.known(harvest.id) }.contains(second.id) }
        compose.waitFor { runWork(); notifications.getNotification(harvest.id.hashCode())?.text() == "Leaving at six" }
        // The title joins the chat title and the sender's name with a middle dot.
        assertEquals("Harvest crew · Dotto Push", notifications.getNotification(harvest.id.hashCode()).title())
        // The next sync goes on from the cursor the first one stored.
        val third = state.addMessage(harvest, other.email, "Back by noon")
        deliver("message")
        compose.waitFor { runWork(); runBlocking { app.history.known(harvest.id) }.contains(third.id) }
    }

    /**
     * Shared setup: a chat, previews on, the action receiver registered and a first message
     * notified. It returns the chat and its notification.
     */
    private fun notifiedMessage(me: StubState.User, other: StubState.User, title: String): Pair<StubState.Conversation, Notification> {
        val chat = chat(me, other, title)
        app.session.notificationPreviews = true
        start(me)
        // Android delivers the actions to the receiver the manifest names, which Robolectric doesn't register from this build's manifest.
        app.registerReceiver(MessageNotificationActionReceiver(), IntentFilter(), Context.RECEIVER_NOT_EXPORTED)
        state.addMessage(chat, other.email, "Are you coming?")
        deliver("message")
        return chat to shown(chat.id)
    }

    // The person types into the notification's reply field (or taps Mark as read); Android sends the action's broadcast.
    private fun act(notification: Notification, title: String, reply: String? = null) {
        // first fails if the notification has no action with this title.
        val action = notification.actions.first { it.title.toString() == title }
        val intent = shadowOf(action.actionIntent).savedIntent
        // The typed text is added under message_reply, the remote input key the reply is read
        // from.
        reply?.let { RemoteInput.addResultsToIntent(action.remoteInputs, intent, Bundle().apply { putCharSequence("message_reply", it) }) }
        app.sendBroadcast(intent)
        // Idling the main looper runs the receiver before act returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Android's permission dialog, answered as the person chooses (null: closed unanswered), and its result delivered as Android delivers it.
    private fun answerPermission(result: Int?) = scenario.onActivity { activity ->
        val request = shadowOf(activity).lastRequestedPermission
        // A given answer carries the requested names and one result, in the extras Android uses
        // for a permission result.
        val answer = result?.let {
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(it))
        }
        // With no answer, RESULT_CANCELED arrives with no data, as when the dialog is closed
        // unanswered.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, if (answer == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, answer)
    }

    @Test
    fun messageNotificationsFollowTheAlertAndPreviewSwitchesInSettings() {
        val me = user("Kheri Push")
        val choir = chat(me, user("Mwajuma Push"), "Choir")
        start(me)
        compose.tap("Settings")
        // The checkup's alerts row opens the Notifications section, whose first switch has the same words.
        compose.tap("Message and call alerts")
        compose.waitForText("Message previews")
        // The same words now name the switch, so this tap turns alerts off.
        compose.tap("Message and call alerts")
        state.addMessage(choir, "mwajuma@push.example", "Rehearsal moved")
        deliver("message")
        // With alerts off, the message posts nothing.
        assertNull(notifications.getNotification(choir.id.hashCode()))
        // On again only once Android's permission is given; a dialog closed unanswered gives nothing.
        compose.tap("Message and call alerts")
        answerPermission(null)
        assertFalse(app.session.notifications)
        compose.tap("Message and call alerts")
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertFalse(app.session.notifications)
        compose.tap("Message and call alerts")
        answerPermission(PackageManager.PERMISSION_GRANTED)
        state.addMessage(choir, "mwajuma@push.example", "Rehearsal at six")
        deliver("message")
        // Previews are off here, so the text is the generic line.
        assertEquals("New message", shown(choir.id).text())
        // With previews the sender and text fill in; turned off, the next message stays "New message" and no preview is fetched.
        compose.tap("Message previews")
        state.addMessage(choir, "mwajuma@push.example", "Bring the scores")
        deliver("message")
        compose.waitFor { runWork(); notifications.getNotification(choir.id.hashCode()).text() == "Bring the scores" }
        compose.tap("Message previews")
        state.addMessage(choir, "mwajuma@push.example", "Robes on Sunday")
        deliver("message")
        assertEquals("New message", shown(choir.id).text())
        // all is true on an empty list, so this holds whether no preview work was enqueued or any
        // that was has finished.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("replica-message-preview-${choir.id}").get().all { it.state.isFinished })
    }

    @Test
    fun aReplyAndAReadFromTheNotificationReachTheChat() {
        val me = user("Elia Push")
        val (chat, notification) = notifiedMessage(me, user("Fatma Push"), "Market day")
        act(notification, "Mark as read")
        // The worker records the read, then removes the notification.
        compose.waitFor { runWork(); state.notificationReads["${me.id}:${chat.id}"] == chat.messages.last().id && notifications.getNotification(chat.id.hashCode()) == null }
        state.addMessage(chat, "fatma@push.example", "Bring the scales")
        deliver("message")
        // The new message brings a fresh notification, and its Reply action carries the typed
        // text.
        act(shown(chat.id), "Reply", "On my way")
        // The reply arrives as my message in the chat; the lock guards the read of the chat's
        // messages.
        compose.waitFor { runWork(); synchronized(state) { chat.messages.any { it.body == "On my way" && it.sender == me.id } } }
    }

    @Test
    fun aReplyTheServerRefusesIsKeptOnThePhone() {
        val me = user("Gift Push")
        val (chat, notification) = notifiedMessage(me, user("Hamisi Push"), "Choir")
        // Removed from the chat meanwhile: the server no longer takes the reply.
        synchronized(state) { chat.members -= me.id }
        act(notification, "Reply", "See you Sunday")
        // A refused reply is kept in the local history under notification-reply:<chat id>.
        compose.waitFor { runWork(); runBlocking { app.history.read("notification-reply:${chat.id}") }?.toString()?.contains("See you Sunday") == true }
    }

    @Test
    fun aBusinessReplyIsNotified() {
        val me = user("Imani Push")
        start(me)
        val thread = state.addBusinessThread(me, "Duka la Mama")
        state.businessReply(thread, "Your order is ready")
        deliver("business-message")
        // The id is the hash of business:<thread>.
        assertEquals("New business message", shown("business:$thread").text())
    }

    @Test
    fun personalActivityIsNotifiedThenFilledInAndOpensThePost() {
        val me = user("Juma Push")
        app.session.notificationPreviews = true
        start(me)
        // Returns the activity's id; 7 is the post it concerns.
        val id = state.personalActivity(me, "Kassim Push", "liked your post", 7)
        deliver("personal-activity")
        // Shown at once with a generic line, then filled in after queued work runs.
        assertEquals("New activity on your updates", notifications.getNotification("personal:$id".hashCode()).text())
        compose.waitFor { runWork(); notifications.getNotification("personal:$id".hashCode()).text() == "liked your post" }
        tap(notifications.getNotification("personal:$id".hashCode()))
        // The tap leaves post 7 for the model to open.
        compose.waitFor { model().personalPostToOpen == 7 }
    }

    @Test
    fun aGroupEventRemindsThoseGoing() {
        val me = user("Lulu Push")
        val group = state.addConversation("Football club", listOf(me.email, user("Mosi Push").email))
        start(me)
        val event = state.addGroupEvent(group, "Saturday match", Instant.now().plusSeconds(3600))
        state.rsvp(event, me, "going")
        state.remindGroupEvent(event)
        deliver("group-event")
        assertEquals("Saturday match", shown("event:${group.id}:${event.getInt("id")}").text())
    }

    @Test
    fun aDueReplyReminderIsNotified() = runBlocking {
        val me = user("Neema Push")
        val chat = chat(me, user("Omari Push"), "Reminders")
        val asked = state.addMessage(chat, "omari@push.example", "Can you send the invoice?")
        start(me)
        // remind_at set to now makes the reminder due at once, so sendDueReminders pushes it.
        app.api.call("conversations/${chat.id}/messages/${asked.id}/reply-reminder", "POST", json("remind_at" to Instant.now().toString()))
        state.sendDueReminders()
        deliver("reply-reminder")
        assertEquals("A message is waiting for your reply", shown("reply:${chat.id}").text())
    }

    @Test
    fun aTogetherReminderOpensTheHub() {
        val me = user("Pendo Push")
        start(me)
        state.remindTogether(me)
        deliver("together")
        tap(shown("together::0"))
        compose.waitFor { model().togetherHubOpen }
    }

    @Test
    fun aReleaseIsAnnouncedOnceAndOnlyAboveThisVersion() {
        start(user("Rehema Push"))
        state.announceRelease("0.4.80", 80)
        // The same push with version_code 79 instead of the stub's 80 shows nothing.
        deliver("release", mapOf("version_code" to "79"))
        compose.waitForIdle()
        assertNull(notifications.getNotification(UpdateNotifications.ID))
        deliver("release")
        assertEquals("Ciao 0.4.80 is available", shown(UpdateNotifications.ID).title())
        // After a manual cancel, the same release pushed again is not shown a second time.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        deliver("release")
        compose.waitForIdle()
        assertNull(notifications.getNotification(UpdateNotifications.ID))
    }

    @Test
    fun anIncomingCallRingsUntilItsCancelPush() {
        val me = user("Sefu Push")
        start(me)
        val call = "01HZX3Q4N5P6R7S8T9V0W1X2Y3"
        // remaining_seconds is sent as a string, because FCM data values are strings.
        state.push(me, JSONObject().put("type", "incoming-call").put("id", call).put("remaining_seconds", "30"))
        deliver("incoming-call")
        // The call's notification id is derived from the call id by NotificationPolicy.
        assertEquals("Incoming Ciao call", notifications.getNotification(NotificationPolicy.callNotificationId(call)).title())
        state.push(me, JSONObject().put("type", "cancel-call").put("id", call))
        deliver("cancel-call")
        assertNull(notifications.getNotification(NotificationPolicy.callNotificationId(call)))
    }

    @Test
    fun aPauseTheServerMissedIsSentAtTheNextStart() {
        val me = user("Tatu Push")
        // The app stopped before the server heard of the pause.
        app.session.connectionPaused = true
        app.session.connectionPausePending = true
        // Signed in directly, without start, so no registration wait runs before the check.
        val session = StubBackend.signedIn(me)
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        compose.waitForText("Ciao paused · saved chats")
        // The pause reached the stub for this session, and the pending flag was cleared.
        compose.waitFor { runWork(); session.token in state.pausedDevices && !session.connectionPausePending }
    }

    @Test
    fun aMessageNotificationOpensItsChatOnlyForItsOwnAccount() {
        val me = user("Upendo Push")
        val (chat, notification) = notifiedMessage(me, user("Vumilia Push"), "Savings group")
        tap(notification)
        compose.waitForComposer()
        compose.waitForText("Are you coming?")
        // Signed in meanwhile as another member of the chat: the intent is dropped and the chat list shows.
        val other = user("Wema Push")
        // Added to the chat, so the new account is one that could open it.
        synchronized(state) { chat.members += other.id }
        StubBackend.signedIn(other)
        tap(notification)
        compose.waitForText("Savings group")
        compose.waitForIdle()
        // The dropped intent leaves no active chat.
        assertNull(model().state.value.active)
    }

    @Test
    fun pushesForAnotherAccountOrWhilePausedAreDropped() {
        val me = user("Yusufu Push")
        val chat = chat(me, user("Zuhura Push"), "Quiet")
        start(me)
        state.addMessage(chat, "zuhura@push.example", "Hello?")
        // recipient is set 1000 above my id, so id 12 becomes 1012 and the push belongs to another
        // account.
        deliver("message", mapOf("recipient" to "${me.id + 1000}"))
        app.session.connectionPaused = true
        deliver("message")
        app.session.connectionPaused = false
        compose.waitForIdle()
        assertNull(notifications.getNotification(chat.id.hashCode()))
        // Neither push enqueued the chat's sync work, which is unique per user and chat.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("replica-sync:${me.id}:${chat.id}").get().isEmpty())
    }
}

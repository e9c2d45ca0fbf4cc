/*
 * Builds and posts the app's notifications and creates their six channels. Every user-facing
 * builder starts from builder(), which hides content on the lock screen, and points its tap at the
 * launcher activity through open(). The extras added there tell the activity what to show and for
 * which account. Notification ids and PendingIntent request codes both come from a string's
 * hashCode, or from NotificationPolicy.callNotificationId for calls, so posting again about the
 * same subject replaces the earlier notification and its intent. Message, SMS and feed texts pass
 * through NotificationPolicy or SmsNotificationPolicy with the preview setting and the lock state.
 * active, verifyingCall, previewProgress and incomingNotification only return a Notification for
 * their callers to use.
 */
package tz.co.julio.replica

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import org.json.JSONObject

/**
 * Ciao's notifications: their channels, and one builder a kind. A notification's id comes from
 * what it is about (a conversation, call, SMS number or item), so a newer one replaces the older.
 * Texts follow NotificationPolicy: previews only when chosen and the app is not locked.
 */
object Alerts {
    /**
     * Android fixes a channel's importance and sound once it exists, so changing either below
     * takes effect only under a new id.
     */
    private const val MESSAGES = "replica-messages"
    private const val CALLS = "replica-calls"
    private const val ACTIVE = "replica-active-call"
    private const val SMS = "replica-sms"
    private const val ACTIVITY = "replica-activity"
    private const val SERVICE = "replica-service"

    /**
     * Creating an existing channel again only refreshes its name, so calling this at every start
     * is harmless.
     */
    fun channels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Ringtone usage makes the incoming-call sound play on the ringer stream rather than as a
        // short notification.
        val ring = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        manager.createNotificationChannels(listOf(
            NotificationChannel(MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH).apply {
                // The message sound comes from a raw resource with the default notification audio
                // attributes.
                setSound(sound(context, R.raw.notification), Notification.AUDIO_ATTRIBUTES_DEFAULT)
            },
            NotificationChannel(CALLS, "Incoming calls", NotificationManager.IMPORTANCE_HIGH).apply { setSound(sound(context, R.raw.call), ring) },
            NotificationChannel(ACTIVE, "Calls in progress", NotificationManager.IMPORTANCE_LOW),
            NotificationChannel(SMS, "SMS", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(ACTIVITY, "Groups, updates and reminders", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(SERVICE, "Background sync", NotificationManager.IMPORTANCE_MIN),
        ))
    }

    /**
     * Turns a raw resource id into an android.resource URI under this package, which is the form a
     * channel sound accepts.
     */
    private fun sound(context: Context, raw: Int) = Uri.parse("android.resource://${context.packageName}/$raw")

    /**
     * Reflects only the app-wide notification switch, not any single channel's setting.
     */
    fun allowed(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** Incoming calls pop up only while their channel may interrupt. */
    fun callPopupsAllowed(activity: Activity): Boolean =
        (activity.getSystemService(NotificationManager::class.java).getNotificationChannel(CALLS)?.importance ?: NotificationManager.IMPORTANCE_HIGH) >= NotificationManager.IMPORTANCE_HIGH

    /**
     * Below API 34 full-screen intents need no grant, so only newer systems are asked.
     */
    fun fullScreenAllowed(activity: Activity): Boolean =
        Build.VERSION.SDK_INT < 34 || activity.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()

    /**
     * SINGLE_TOP with CLEAR_TOP brings an open MainActivity forward with the new intent instead of
     * stacking another copy. Because of FLAG_UPDATE_CURRENT, two alerts sharing a request code
     * would share one intent and the newer extras, so callers pass the notification id as the
     * request code.
     */
    private fun open(context: Context, request: Int, extras: Intent.() -> Unit): PendingIntent = PendingIntent.getActivity(
        context, request,
        // The app's launcher intent, which opens MainActivity.
        Intent(context.packageManager.getLaunchIntentForPackage(context.packageName)).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP).apply(extras),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * VISIBILITY_PRIVATE keeps the title and text off a secure lock screen.
     */
    private fun builder(context: Context, channel: String, title: String, text: String) = NotificationCompat.Builder(context, channel)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(text)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)

    // Posting without the permission throws; the notification is then dropped.
    private fun post(context: Context, id: Int, notification: Notification) {
        try { NotificationManagerCompat.from(context).notify(id, notification) } catch (_: SecurityException) {}
    }

    /**
     * Assumes the application object is ReplicaApp; any other application class makes this cast
     * throw.
     */
    private fun session(context: Context) = (context.applicationContext as ReplicaApp).session

    /**
     * Ongoing so it cannot be swiped away during a call; the low-importance channel keeps it
     * silent, and tapping opens the app without extras.
     */
    fun active(context: Context): Notification = builder(context, ACTIVE, "Ciao call", "Call in progress")
        .setOngoing(true)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setContentIntent(open(context, 1001) {})
        .build()

    /**
     * Silent, on the minimum-importance channel, for background work that has to show a
     * notification.
     */
    fun verifyingCall(context: Context): Notification = builder(context, SERVICE, "Ciao", "Checking an incoming call")
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setSilent(true)
        .build()

    fun previewProgress(context: Context): Notification = builder(context, SERVICE, "Ciao", "Updating your chats")
        .setSilent(true)
        .build()

    /** The ringing notification, opening IncomingCallActivity full screen until the call expires. */
    fun incomingNotification(context: Context, id: String, expires: Long): Notification {
        // The owner goes with the call so IncomingCallActivity can tell which account is being
        // rung.
        val owner = session(context).userId
        // The request code equals the call's notification id, so separate calls keep separate
        // intents.
        val ring = PendingIntent.getActivity(
            context, NotificationPolicy.callNotificationId(id),
            Intent(context, IncomingCallActivity::class.java).putExtra("call_id", id).putExtra("replica_owner", owner),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // expires is in seconds and the clock in milliseconds: expires 100 with the clock at
        // 70_000 gives a 30_000 ms timeout, and an already expired call gets 1 ms.
        return builder(context, CALLS, "Incoming Ciao call", "Tap to answer")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(ring)
            .setFullScreenIntent(ring, true)
            .setTimeoutAfter((expires * 1000 - System.currentTimeMillis()).coerceAtLeast(1))
            .build()
    }

    /**
     * Posted under the same id that clear() cancels.
     */
    fun incoming(context: Context, id: String, expires: Long) =
        post(context, NotificationPolicy.callNotificationId(id), incomingNotification(context, id, expires))

    /** Removes a call's ringing or a conversation's message notification. */
    fun clear(context: Context, id: String) = NotificationManagerCompat.from(context).cancel(NotificationPolicy.callNotificationId(id))

    /**
     * A conversation's notification (id conversation.hashCode()), with its newest message id in
     * "replica.message_id". Without a preview it reads "New message"; an update replaces it quietly.
     */
    fun message(context: Context, conversation: String, title: String? = null, body: String? = null, update: Boolean = false, messageId: Long = 0L) {
        // The session is read once, so the title, body and owner extra all reflect the same
        // moment.
        val session = session(context)
        val locked = session.clientLocked
        // NotificationPolicy chooses the shown title and body from the preview setting and lock
        // state; update makes a re-post quiet.
        val builder = builder(
            context, MESSAGES,
            NotificationPolicy.senderTitle(title, session.notificationPreviews, locked),
            NotificationPolicy.messageBody(body, session.notificationPreviews, locked),
        )
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(update)
            .addExtras(android.os.Bundle().apply { putLong("replica.message_id", messageId) })
            .setContentIntent(open(context, conversation.hashCode()) {
                // The request code is the same conversation hash as the notification id, so each
                // conversation keeps its own extras.
                putExtra("conversation", conversation).putExtra("message", messageId).putExtra("replica_owner", session.userId)
            })
        // Actions must be added before build() below, which freezes the notification.
        addMessageActions(context, builder, conversation, messageId)
        post(context, conversation.hashCode(), builder.build())
    }

    /** A carrier SMS, with read and reply actions for SmsNotificationActionReceiver. */
    fun sms(context: Context, number: String, body: String, created: Long) {
        val app = context.applicationContext as ReplicaApp
        val session = app.session
        // Canonicalising first makes differently formatted forms of one number share a
        // notification, intent and privacy check.
        val canonical = canonicalSmsNumber(context, number)
        // A number protected in smsPrivacy is treated as locked even when the app itself is
        // unlocked.
        val locked = session.clientLocked || app.smsPrivacy.protected_(canonical)
        val id = "sms:$canonical".hashCode()
        // Each action gets its own request code from the kind, so read and reply never overwrite
        // each other. Only reply is mutable, because RemoteInput has to write the typed text into
        // its intent. before carries the SMS time to the receiver.
        fun action(kind: String, mutable: Boolean) = PendingIntent.getBroadcast(
            context, "$id:$kind".hashCode(),
            Intent(context, SmsNotificationActionReceiver::class.java).setAction(kind)
                .putExtra("owner", session.userId).putExtra("number", canonical).putExtra("before", created),
            (if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE) or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = builder(
            context, SMS,
            SmsNotificationPolicy.sender(canonical, null, false, session.notificationPreviews, locked),
            NotificationPolicy.messageBody(body, session.notificationPreviews, locked),
        )
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setWhen(created)
            .setAutoCancel(true)
            .setContentIntent(open(context, id) { putExtra("sms_number", canonical).putExtra("sms_owner", session.userId) })
            .addAction(NotificationCompat.Action.Builder(R.drawable.ph_checks_regular, UiCopy.text(UiLanguages.current, "Mark as read"), action("read", false)).build())
        // Reply is offered only when the text itself is shown, so a hidden message cannot be
        // answered from the shade.
        if (session.notificationPreviews && !locked) builder.addAction(
            NotificationCompat.Action.Builder(R.drawable.ph_arrow_bend_up_left_regular, UiCopy.text(UiLanguages.current, "Reply"), action("reply", true))
                .addRemoteInput(RemoteInput.Builder("sms_reply").setLabel(UiCopy.text(UiLanguages.current, "Reply")).build()).build()
        )
        // A newer SMS from the same number replaces the older notification.
        post(context, id, builder.build())
    }

    // Reminders and activity open their conversation; their ids keep them apart from its messages.
    private fun conversationAlert(context: Context, id: Int, conversation: String, title: String, text: String, message: Long = 0) =
        post(context, id, builder(context, ACTIVITY, title, text)
            .setAutoCancel(true)
            .setContentIntent(open(context, id) {
                // The owner is read when the alert is posted, so the tap opens the conversation
                // under the account that was active then.
                putExtra("conversation", conversation).putExtra("message", message).putExtra("replica_owner", session(context).userId)
            })
            .build())

    /**
     * One reminder per conversation; a newer one replaces the older, carrying the newer message
     * id.
     */
    fun replyReminder(context: Context, conversation: String, messageId: Long) =
        conversationAlert(context, "reply:$conversation".hashCode(), conversation, "Ciao", "A message is waiting for your reply", messageId)

    /**
     * The milestone id is part of the notification id, so separate milestones in one chat stack
     * rather than replace each other.
     */
    fun milestone(context: Context, conversation: String, milestoneId: Long) =
        conversationAlert(context, "milestone:$conversation:$milestoneId".hashCode(), conversation, "Ciao", "You reached a milestone together")

    /**
     * One alert per conversation and tool; the event title is hidden when blank or while the app
     * is locked.
     */
    fun groupEvent(context: Context, conversation: String, tool: Int, title: String?) =
        conversationAlert(context, "event:$conversation:$tool".hashCode(), conversation, "Group event", title?.takeIf { it.isNotBlank() && !session(context).clientLocked } ?: "An event in your group starts soon")

    /** A Together reminder opens the hub; a step given in a chat's plan opens that chat. */
    fun together(context: Context, conversation: String? = null, plan: Int = 0, title: String? = null) {
        // A null conversation gives a key of the form together::plan, which keeps hub reminders
        // apart from chat steps.
        val id = "together:${conversation.orEmpty()}:$plan".hashCode()
        // A chat step opens its conversation; the chat title appears only when it is non-blank and
        // the app is unlocked.
        if (conversation != null) return conversationAlert(context, id, conversation, "Together",
            title?.takeIf { it.isNotBlank() && !session(context).clientLocked }?.let { "A step in $it is yours" } ?: "A Together step is yours")
        // A hub reminder carries only the owner, in together_owner.
        val owner = session(context).userId
        post(context, id, builder(context, ACTIVITY, "Together", "Your Together plans are waiting")
            .setAutoCancel(true)
            .setContentIntent(open(context, id) { putExtra("together_owner", owner) })
            .build())
    }

    /**
     * Business threads use the messages channel and open the conversation key business:threadId;
     * unlike the other alerts they carry no owner extra.
     */
    fun business(context: Context, threadId: String) =
        post(context, "business:$threadId".hashCode(), builder(context, MESSAGES, "Ciao", "New business message")
            .setAutoCancel(true)
            .setContentIntent(open(context, "business:$threadId".hashCode()) { putExtra("conversation", "business:$threadId") })
            .build())

    /** Activity on the personal feed: first a plain notice, then the item's own text once fetched. */
    fun personal(context: Context, id: String, item: JSONObject? = null) {
        val session = session(context)
        // With no item, or no post_id in it, the post id is 0.
        val post = item?.optInt("post_id") ?: 0
        // Both posts share one id, so the fetched text replaces the plain notice, and
        // setOnlyAlertOnce keeps the second post from alerting again. With no item the body is the
        // generic line, whatever the policy would return.
        post(context, "personal:$id".hashCode(), builder(
            context, ACTIVITY,
            NotificationPolicy.senderTitle(item?.optString("title"), session.notificationPreviews, session.clientLocked),
            NotificationPolicy.messageBody(item?.optString("body"), session.notificationPreviews, session.clientLocked).takeIf { item != null } ?: "New activity on your updates",
        )
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open(context, "personal:$id".hashCode()) {
                // Extras that mark a feed open, carrying the post id and the owner.
                putExtra("personal_moments", true).putExtra("personal_post", post).putExtra("personal_owner", session.userId)
            })
            .build())
    }

    /**
     * UpdateNotifications.ID serves as both notification id and request code, so only one update
     * notice exists at a time.
     */
    fun release(context: Context, version: String) =
        post(context, UpdateNotifications.ID, builder(context, ACTIVITY, "Ciao $version is available", "Tap to review the update.")
            .setAutoCancel(true)
            .setContentIntent(open(context, UpdateNotifications.ID) { putExtra("replica_update_open", true) })
            .build())
}

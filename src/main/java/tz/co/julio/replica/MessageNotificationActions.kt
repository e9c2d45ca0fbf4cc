/*
 * Adds "Mark as read" and "Reply" actions to a message notification, each a broadcast
 * PendingIntent to MessageNotificationActionReceiver. Both are added only when the message id is
 * positive and messageActionAllowed passes. Both actions require device authentication. Only the
 * reply intent is mutable, so the system can attach the text typed under the "message_reply" key.
 */
package tz.co.julio.replica

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput

/**
 * Every condition must hold, and an owner of 0 or below fails whatever the other flags say.
 */
internal fun messageActionAllowed(owner: Int, current: Int, credential: Boolean, locked: Boolean, previews: Boolean) = owner > 0 && owner == current && credential && !locked && previews

internal fun addMessageActions(context: Context, builder: NotificationCompat.Builder, conversation: String, message: Long) {
    val app = context.applicationContext as ReplicaApp
    // The lock counts only when app lock is enabled and the client is locked, so a client lock
    // alone does not hide the actions.
    if (message <= 0 || !messageActionAllowed(app.session.userId, app.session.userId, app.session.token != null, app.session.appLockEnabled && app.session.clientLocked, app.session.notificationPreviews)) return
    builder.addAction(NotificationCompat.Action.Builder(R.drawable.ph_checks_regular, UiCopy.text(UiLanguages.current, "Mark as read"), context.pending(conversation, message, app, "read", false)).setAuthenticationRequired(true).build())
    builder.addAction(NotificationCompat.Action.Builder(R.drawable.ph_arrow_bend_up_left_regular, UiCopy.text(UiLanguages.current, "Reply"), context.pending(conversation, message, app, "reply", true)).addRemoteInput(RemoteInput.Builder("message_reply").setLabel(UiCopy.text(UiLanguages.current, "Reply")).build()).setAllowGeneratedReplies(false).setAuthenticationRequired(true).build())
}

/**
 * The request code hashes "conversation:kind:message", so read and reply for the same message get
 * separate PendingIntents. The data URI also keeps the intents distinct. FLAG_UPDATE_CURRENT
 * refreshes the extras when a matching intent already exists.
 */
private fun Context.pending(conversation: String, message: Long, app: ReplicaApp, kind: String, mutable: Boolean) = PendingIntent.getBroadcast(
    this,
    "$conversation:$kind:$message".hashCode(),
    Intent(this, MessageNotificationActionReceiver::class.java).setAction(kind).setData(Uri.parse("replica://message-action/$conversation/$message/$kind")).putExtra("conversation", conversation).putExtra("message", message).putExtra("owner", app.session.userId),
    (if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE) or PendingIntent.FLAG_UPDATE_CURRENT
)

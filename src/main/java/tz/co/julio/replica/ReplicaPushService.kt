/*
 * Turns Firebase push tokens and data pushes into push registration, sync jobs, notifications and
 * call ringing for the signed-in user. onNewToken reschedules registration only while a session
 * token exists. onMessageReceived first passes each push through gates: account switch lock,
 * session, paused connection and recipient match. It then routes on the "type" field, and most
 * branches return once handled. Call cancellation runs before the notifications gate. Any type not
 * matched earlier must carry a 26-character id, and only "incoming-call" acts after that check.
 */
package tz.co.julio.replica

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import kotlin.text.Regex

class ReplicaPushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        val app = application as ReplicaApp
        // Only re-register the push token while a session is signed in.
        if (app.session.token != null) PushRegistration.schedule(app, true)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val app = application as ReplicaApp
        // A push that arrives while the account switch mutex is held is dropped, not queued.
        if (app.accountSwitchMutex.isLocked) return
        if (app.session.token == null) return
        if (app.session.connectionPaused) return
        val data = message.data
        // The recipient field must equal the current user id as text, so a push without a
        // recipient, or for another account, is ignored.
        if (data["recipient"] != app.session.userId.toString()) return
        // Message and group-post pushes schedule a sync here without a safeId check. They then
        // continue to their own branches below, which may also raise an alert.
        if (data["type"] in setOf("message", "group-post")) {
            data["conversation_id"]?.let { ReplicaSyncWork.schedule(app, it) }
        }
        // Cancellation runs before the notifications gate, so ringing stops even with alerts off.
        // It clears, in order, the call hint, the pending push work, the ringing service, the
        // notification and the telecom call.
        if (data["type"] == "cancel-call") {
            data["id"]?.takeIf(NotificationPolicy::safeId)?.let { callId ->
                app.incomingCallHints.cancel(
                    app.session.userId,
                    callId,
                    System.currentTimeMillis() / 1000
                )
                app.callAlertDiagnostics.record("incoming-cancel-push")
                IncomingPushWork.cancel(this, callId)
                ActiveCallService.cancelRinging(callId)
                Alerts.clear(this, callId)
                app.telecom.cancelIncoming(callId)
            }
            return
        }
        // Every type below needs notifications enabled in the session and allowed by Alerts. When
        // they are not, only the sync above has taken effect.
        if (!app.session.notifications || !Alerts.allowed(this)) return

        if (data["type"] == "together") {
            TogetherReminderWorker.schedule(this)
            return
        }
        if (data["type"] == "reply-reminder") {
            val conversationId = data["conversation_id"]
                ?.takeIf(NotificationPolicy::safeId)
                ?: return
            // The message id must parse and be positive: "0", "-3" or "abc" all drop the reminder.
            val messageId = data["message_id"]?.toLongOrNull()
                ?.takeIf { it > 0L }
                ?: return
            Alerts.replyReminder(this, conversationId, messageId)
            return
        }
        if (data["type"] == "connection-milestone") {
            val conversationId = data["conversation_id"]
                ?.takeIf(NotificationPolicy::safeId)
                ?: return
            val milestoneId = data["milestone_id"]?.toLongOrNull()
                ?.takeIf { it > 0L }
                ?: return
            Alerts.milestone(this, conversationId, milestoneId)
            return
        }
        if (data["type"] == "together-assignment") {
            val conversationId = data["conversation_id"]
                ?.takeIf(NotificationPolicy::safeId)
            // Here invalid fields do not return early. The branch simply schedules nothing.
            val planId = data["plan_id"]?.toIntOrNull()
            if (conversationId != null && planId != null && planId > 0) {
                TogetherReminderWorker.schedule(this, conversationId, planId)
            }
            return
        }
        if (data["type"] == "business-message") {
            // The thread id is kept only if UUID parsing succeeds and its canonical lowercase form
            // equals the input. An uppercase or shortened UUID is therefore rejected.
            val threadId = data["thread_id"]?.takeIf { value ->
                runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)
            }
            if (threadId != null) BusinessNotificationWork.schedule(this, threadId, app.session.userId)
            return
        }
        if (data["type"] == "personal-activity") {
            // This accepts any 36 characters of hex digits and hyphens, in any positions.
            val id = data["id"]?.takeIf { Regex("[a-fA-F0-9-]{36}").matches(it) }
            if (id != null) {
                Alerts.personal(this, id)
                PersonalNotificationWork.schedule(this, id, app.session.userId)
            }
            return
        }
        if (data["type"] == "release") {
            val code = data["version_code"]?.toIntOrNull() ?: return
            val version = data["version"]
                ?.takeIf { Regex("[0-9]+\\.[0-9]+\\.[0-9]+(?:-[a-z0-9.]+)?").matches(it) }
                ?: return
            val preferences = getSharedPreferences("replica-release-alerts", Context.MODE_PRIVATE)
            val seenKey = "seen-${app.session.userId}"
            // Version codes up to this build's own never raise a release alert.
            val highest = if (code > BuildConfig.VERSION_CODE) {
                preferences.getInt(seenKey, 0)
            } else Int.MAX_VALUE
            if (code > highest) {
                preferences.edit().putInt(seenKey, code).apply()
                Alerts.release(this, version)
                app.updates.releaseHint()
            }
            return
        }
        if (data["type"] == "group-event") {
            // Neither field is checked here: the conversation id skips safeId, and any integer
            // tool id passes, including zero or negative values.
            val conversationId = data["conversation_id"]
            val toolId = data["tool_id"]?.toIntOrNull()
            if (conversationId != null && toolId != null) {
                GroupReminderWork.schedule(this, conversationId, toolId, app.session.userId)
            }
            return
        }
        if (data["type"] == "group-post") {
            val group = data["conversation_id"]
                ?.takeIf(NotificationPolicy::safeId)
                ?: return
            if (
                NotificationPolicy.showMessage(
                    app.foreground,
                    app.activeConversation,
                    group,
                    app.session.clientLocked
                )
            ) {
                // A missing or non-numeric message id reaches the alert as 0.
                Alerts.message(this, group, messageId = data["message_id"]?.toLongOrNull() ?: 0L)
            }
            return
        }
        if (data["type"] == "message") {
            val conversation = data["conversation_id"]
                ?.takeIf(NotificationPolicy::safeId)
                ?: return
            if (
                NotificationPolicy.showMessage(
                    app.foreground,
                    app.activeConversation,
                    conversation,
                    app.session.clientLocked
                )
            ) {
                Alerts.message(this, conversation, messageId = data["message_id"]?.toLongOrNull() ?: 0L)
                // A message preview is scheduled only for a positive message id.
                data["message_id"]?.toLongOrNull()
                    ?.takeIf { it > 0L }
                    ?.let {
                        MessagePreviewWork.schedule(
                            this,
                            conversation,
                            it,
                            app.session.userId
                        )
                    }
            }
            return
        }
        // Every remaining type needs an id of exactly 26 uppercase letters or digits. Otherwise
        // handling stops here.
        val id = data["id"]
            ?.takeIf { raw ->
                Regex("[A-Z0-9]{26}").matches(raw)
            }
            ?: return

        if (data["type"] == "incoming-call") {
            // Records whether the call push arrived at high priority or was delivered at a lower
            // one.
            app.callAlertDiagnostics.record(
                if (message.priority == RemoteMessage.PRIORITY_HIGH) {
                    "incoming-push-high"
                } else "incoming-push-deprioritized"
            )
            val now = System.currentTimeMillis() / 1000
            // The deadline is derived from remaining_seconds or expires_at relative to now, in
            // epoch seconds. receive returns the expiry to ring until.
            val expiry = app.incomingCallHints.receive(
                app.session.userId,
                id,
                NotificationPolicy.callDeadline(
                    data["remaining_seconds"],
                    data["expires_at"],
                    now
                ),
                now
            )
            // A zero expiry means the call hint was rejected; do not ring.
            if (expiry == 0L) return
            Alerts.incoming(this, id, expiry)
            // The ringing service is started only when no call room is active and either the push
            // was high priority or the device is below Android 12 (S).
            val startForeground = app.calls.state.value.roomId == null && (
                message.priority == RemoteMessage.PRIORITY_HIGH ||
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                )
            if (startForeground) {
                // The system may refuse a foreground service start. The failure is recorded rather
                // than thrown, and the work below is still scheduled.
                try {
                    ContextCompat.startForegroundService(
                        this,
                        Intent(this, ActiveCallService::class.java)
                            .putExtra("ringing", true)
                            .putExtra("call_id", id)
                            .putExtra("expires", expiry)
                            .putExtra("owner", app.session.userId)
                    )
                } catch (failure: Exception) {
                    app.callAlertDiagnostics.record("incoming-service-start-rejected", failure)
                }
            }
            // Scheduled whether or not the service started, with the same id, expiry and owner.
            IncomingPushWork.schedule(this, id, expiry, app.session.userId)
        }
    }
}

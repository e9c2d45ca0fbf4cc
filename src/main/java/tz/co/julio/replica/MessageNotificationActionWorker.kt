/*
 * Runs a queued notification action. It rechecks the session and permission, decrypts the payload,
 * and drops it when the stored credential fingerprint no longer matches the current token. It then
 * posts the payload to the action endpoint; on success it cancels the conversation's notification.
 * IO errors, other than ApiFailure statuses below 500 except 429, are retried while
 * runAttemptCount is under 3. Other errors, and exhausted retries, end in failure, first saving a
 * reply to local history when the same account is still signed in.
 */
package tz.co.julio.replica

import android.app.NotificationManager
import android.content.Context
import android.util.Base64
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONObject

class MessageNotificationActionWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * WorkManager asks for this when it runs the expedited request as foreground work; 1004 is the
     * notification id shown.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = ForegroundInfo(1004, Alerts.previewProgress(applicationContext))

    override suspend fun doWork(): Result {
        val app = applicationContext as ReplicaApp
        val owner = inputData.getInt("owner", 0)
        // Without a token the work ends as success, so it is never retried.
        val credential = app.session.token ?: return Result.success()
        val allowed = messageActionAllowed(
            owner, app.session.userId, true, app.session.appLockEnabled && app.session.clientLocked,
            app.session.notificationPreviews
        )
        if (!allowed) return Result.success()
        val payload = runCatching {
            // The return inside runCatching exits doWork directly, so a missing payload fails
            // permanently, as does one that cannot be decrypted.
            JSONObject(app.session.decrypt(Base64.decode(inputData.getString("payload") ?: return Result.failure(), Base64.NO_WRAP)))
        }.getOrElse {
            return Result.failure()
        }
        // A different fingerprint means the token changed since enqueue, so the action is dropped
        // without a retry.
        if (payload.optString("credential") != AccountIsolation.fingerprint(credential)) return Result.success()
        val conversation = payload.optString("conversation")
        val message = payload.optLong("message")
        if (!NotificationPolicy.safeId(conversation) || message <= 0) return Result.failure()
        return try {
            app.api.call("notifications/$conversation/messages/$message/action", "POST", payload, credential = credential)
            // The session is checked again because it may have changed during the network call.
            if (app.session.userId == owner && app.session.token == credential) {
                val manager = app.getSystemService(NotificationManager::class.java)
                // Notifications are matched by conversation.hashCode(), the same id cancelled
                // below; a missing message id extra defaults to Long.MAX_VALUE, so such a
                // notification is kept.
                val current = manager.activeNotifications.firstOrNull { it.id == conversation.hashCode() }
                // Dismiss only when the shown notification isn't for a newer message
                if (current != null && current.notification.extras.getLong("replica.message_id", Long.MAX_VALUE) <= message) {
                    NotificationManagerCompat.from(app).cancel(conversation.hashCode())
                }
            }
            Result.success()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so WorkManager sees the stop rather than a failure.
            throw error
        } catch (error: Exception) {
            // For example, ApiFailure 404 is not retried, while 429, 503 or a plain IOException
            // is.
            val retryable = error is IOException && (error !is ApiFailure || error.status == 429 || error.status >= 500)
            // runAttemptCount starts at 0, so there are at most three retries (four runs), spaced
            // by the receiver's exponential backoff starting at 10 seconds.
            if (retryable && runAttemptCount < 3) Result.retry() else {
                // Keep an undelivered reply in the local history
                if (payload.optString("action") == "reply" && app.session.userId == owner && app.session.token == credential) {
                    app.history.saveNotificationReply(conversation, payload.optString("body"), payload.optString("client_id"), owner)
                }
                Result.failure()
            }
        }
    }
}

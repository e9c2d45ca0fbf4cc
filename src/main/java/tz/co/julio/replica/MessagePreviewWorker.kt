/*
 * Fetches one message's preview from the API and replaces the conversation's notification with it
 * through Alerts.message. Session checks run before the request and again after it, since the
 * user, token or lock state may change meanwhile. Only a missing conversation id returns failure.
 * Cancellation is rethrown, and every other outcome returns success so nothing is retried.
 */
package tz.co.julio.replica

import android.app.NotificationManager
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** Fetches a message preview and shows it only while the conversation's notification is still visible. */
internal class MessagePreviewWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * Expedited work can run as a foreground service on older Android versions, which needs this
     * progress notification.
     */
    override suspend fun getForegroundInfo() = ForegroundInfo(1003, Alerts.previewProgress(applicationContext))

    override suspend fun doWork(): Result {
        val app = applicationContext as ReplicaApp
        val conversation = inputData.getString("conversation") ?: return Result.failure()
        val message = inputData.getLong("message", 0)
        // No token means signed out, so the work ends quietly.
        val credential = app.session.token ?: return Result.success()
        val owner = inputData.getInt("owner", 0)
        if (!NotificationPolicy.safeId(conversation) || message <= 0 || !allowed(app, conversation, owner, credential)) return Result.success()
        // CancellationException is rethrown so stopping the worker propagates. Any other error,
        // including a non-object response, drops the preview.
        val body = try { app.api.call("notifications/$conversation/messages/$message", credential = credential) as JSONObject } catch (error: CancellationException) { throw error } catch (error: Exception) { return Result.success() }
        try {
            val manager = app.getSystemService(NotificationManager::class.java)
            // Notifications are matched on conversation.hashCode() as their id, so a dismissed
            // notification is not brought back.
            val stillVisible = manager.activeNotifications.any { it.id == conversation.hashCode() }
            if (isStopped || !allowed(app, conversation, owner, credential) || !stillVisible || !body.optBoolean("preview_allowed")) return Result.success()
            val sender = body.optString("sender_name")
            // A blank or literal "null" name means no group, so the title is just the sender.
            // Otherwise it reads, for example, "Team · Ana".
            val group = body.optString("conversation_name").takeUnless { it.isBlank() || it == "null" }
            Alerts.message(app, conversation, group?.let { "$it · $sender" } ?: sender, body.optString("body"), true, message)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return Result.success()
        }
        return Result.success()
    }

    /**
     * The owner and token must equal the values captured at scheduling, so a preview queued for
     * one account is never shown to another.
     */
    private fun allowed(app: ReplicaApp, conversation: String, owner: Int, credential: String) =
        !app.session.connectionPaused &&
            !app.session.chatMuted(conversation) &&
            app.session.userId == owner &&
            app.session.token == credential &&
            app.session.notifications &&
            app.session.notificationPreviews &&
            !app.session.clientLocked &&
            NotificationPolicy.showMessage(app.foreground, app.activeConversation, conversation, false)
}

/*
 * Handles "reply" and "read" taps on a message notification. It checks the conversation id,
 * message id, action, device lock state and account permission, then reads the typed reply from
 * RemoteInput. An accepted action is packed into JSON with a random client id and a fingerprint of
 * the current token. The JSON is encrypted through the session, Base64-encoded and queued as
 * unique, network-bound work for MessageNotificationActionWorker. goAsync keeps the broadcast
 * alive until the enqueue on the IO coroutine finishes.
 */
package tz.co.julio.replica

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.core.app.RemoteInput
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MessageNotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as ReplicaApp
        val conversation = intent.getStringExtra("conversation") ?: return
        // A missing message extra defaults to 0, which the check below rejects.
        val message = intent.getLongExtra("message", 0)
        val owner = intent.getIntExtra("owner", 0)
        val action = intent.action ?: return
        if (!NotificationPolicy.safeId(conversation) || message <= 0 || action !in listOf("reply", "read")) return
        // Taps made while the device is locked are dropped silently, and nothing is queued.
        if ((context.getSystemService(KeyguardManager::class.java)).isDeviceLocked) return
        val allowed = messageActionAllowed(
            owner, app.session.userId, app.session.token != null,
            app.session.appLockEnabled && app.session.clientLocked, app.session.notificationPreviews
        )
        if (!allowed) return
        val body = if (action == "reply") {
            RemoteInput.getResultsFromIntent(intent)?.getCharSequence("message_reply")?.toString()?.trim()
        } else ""
        // A reply must be non-empty after trimming and at most 1000 characters; a read action
        // carries an empty body.
        if (action == "reply" && (body.isNullOrEmpty() || body.length > 1000)) return
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val credential = app.session.token ?: return@launch
                // The session is read again after the thread switch, so a token or user change
                // since the tap stops the enqueue.
                if (owner != app.session.userId) return@launch
                val id = UUID.randomUUID().toString()
                // The worker compares this fingerprint with its current token, so an action queued
                // under an older token is dropped.
                val payload = json("conversation" to conversation, "message" to message, "action" to action, "body" to body, "client_id" to id, "credential" to AccountIsolation.fingerprint(credential))
                val encrypted = Base64.encodeToString(app.session.encrypt(payload.toString()), Base64.NO_WRAP)
                val inputData = workDataOf("owner" to owner, "payload" to encrypted)
                val request = OneTimeWorkRequestBuilder<MessageNotificationActionWorker>()
                    .setInputData(inputData)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build()
                // The name joins owner, conversation, message and action, so a second read tap for
                // the same message is ignored by KEEP, while a second reply is appended after the
                // pending one.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    "replica-action:$owner:$conversation:$message:$action",
                    if (action == "reply") ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
                    request
                )
            } catch (_: Exception) {}
            finally { pending.finish() }
        }
    }
}

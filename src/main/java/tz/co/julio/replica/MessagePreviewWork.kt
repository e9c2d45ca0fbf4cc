/*
 * Queues MessagePreviewWorker as one-time work carrying the conversation, message id and owner.
 * The work needs a connected network. It asks to run expedited and falls back to normal work when
 * the expedited quota is used up.
 */
package tz.co.julio.replica

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf

/** Queues a message preview fetch for a conversation when previews are allowed. */
internal object MessagePreviewWork {
    fun schedule(context: Context, conversation: String, message: Long, owner: Int) {
        val app = context.applicationContext as ReplicaApp
        // These checks run again inside the worker, because the settings can change before it
        // runs.
        if (!NotificationPolicy.safeId(conversation) || !app.session.notificationPreviews || app.session.clientLocked) return
        val request = OneTimeWorkRequestBuilder<MessagePreviewWorker>()
            .setInputData(workDataOf("conversation" to conversation, "message" to message, "owner" to owner))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        // Work is named uniquely per conversation with REPLACE, so a newer message cancels a
        // still-pending fetch for the same conversation.
        WorkManager.getInstance(context).enqueueUniqueWork("replica-message-preview-$conversation", ExistingWorkPolicy.REPLACE, request)
    }
}

/*
 * Enqueues a background sync for one conversation of the session user, needing a connected network
 * and backing off exponentially from 30 seconds; cancel drops all such jobs by their shared tag.
 */
package tz.co.julio.replica

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * At most one pending sync per owner/conversation.
 */
object ReplicaSyncWork {
    fun schedule(context: Context, conversation: String) {
        val app = context.applicationContext as ReplicaApp
        val owner = app.session.userId
        // Nothing is queued while the connection is paused, for an owner id of zero or below, or
        // for a conversation id that fails the safety check.
        if (app.session.connectionPaused || owner <= 0 || !NotificationPolicy.safeId(conversation)) return
        val request = OneTimeWorkRequestBuilder<ReplicaSyncWorker>()
            .setInputData(workDataOf("owner" to owner, "conversation" to conversation))
            .addTag("replica-sync")
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP leaves any pending job with this name untouched, so repeated calls add nothing.
        WorkManager.getInstance(context).enqueueUniqueWork("replica-sync:$owner:$conversation", ExistingWorkPolicy.KEEP, request)
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelAllWorkByTag("replica-sync")
    }
}

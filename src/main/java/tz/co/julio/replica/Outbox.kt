/*
 * Schedules at most one outbox worker per user through WorkManager, passing the owner id as input
 * data and waiting for a connected network, with exponential backoff starting at 30 seconds.
 */
package tz.co.julio.replica

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object Outbox {
    fun schedule(context: Context): Operation {
        val owner = (context.applicationContext as ReplicaApp).session.userId
        // With KEEP, calling again while this owner's work is still enqueued or running leaves
        // that work in place instead of adding another worker.
        return WorkManager.getInstance(context).enqueueUniqueWork(
            "replica-outbox:$owner",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<OutboxWorker>()
                .setInputData(workDataOf("owner" to owner))
                .addTag("replica-outbox")
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    fun cancel(context: Context) {
        // The tag is shared by every owner's work, so this cancels outbox work for all users.
        WorkManager.getInstance(context).cancelAllWorkByTag("replica-outbox")
        WorkManager.getInstance(context).cancelUniqueWork("replica-outbox")
    }
}

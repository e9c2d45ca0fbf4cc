/*
 * Schedules one background job for the signed-in user's pending connection pause. It returns early
 * without a positive user id or a pending flag. Otherwise it enqueues work that is unique per
 * owner, runs only with a network, retries with exponential backoff from 30 seconds and receives
 * the owner id as input.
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

object ConnectionPauseWork {
    fun schedule(context: Context) {
        val app = context.applicationContext as ReplicaApp
        val owner = app.session.userId
        if (owner <= 0 || !app.session.connectionPausePending) return
        WorkManager.getInstance(context).enqueueUniqueWork(
            "replica-connection-pause:$owner",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<ConnectionPauseWorker>()
                .setInputData(workDataOf("owner" to owner))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }
}

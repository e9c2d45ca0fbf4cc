/*
 * Queues one unique WorkManager job per call id that runs IncomingPushWorker with the call id,
 * expiry and owner once a network is connected. Cancelling uses the same per-id unique name.
 */
package tz.co.julio.replica

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object IncomingPushWork {
    private fun name(id: String) = "replica-incoming-$id"
    fun schedule(context: Context, id: String, expires: Long, owner: Int) {
        // Skips unsafe ids or expired calls, with the current time converted to seconds.
        if (!NotificationPolicy.safeId(id) || !NotificationPolicy.freshCall(expires, System.currentTimeMillis() / 1000)) return
        val request = OneTimeWorkRequestBuilder<IncomingPushWorker>()
            .setInputData(workDataOf("call" to id, "expires" to expires, "owner" to owner))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        // KEEP leaves any job already queued under this name in place, so a duplicate push keeps
        // the original input.
        WorkManager.getInstance(context).enqueueUniqueWork(name(id), ExistingWorkPolicy.KEEP, request)
    }
    fun cancel(context: Context, id: String): Operation =
        WorkManager.getInstance(context).cancelUniqueWork(name(id))
}

/*
 * Schedules and cancels the push-registration work. A one-time PushRegistrationWorker run waits
 * for a network connection, retries with exponential backoff starting at 30 seconds, and is
 * expedited when quota allows. A periodic run is scheduled under a second unique name, and cancel
 * stops both names together.
 */
package tz.co.julio.replica

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object PushRegistration {
    /**
     * The refresh flag only chooses the policy for the one-time request; the periodic request is
     * always enqueued with KEEP.
     */
    fun schedule(context: Context, refresh: Boolean = false) {
        val request = OneTimeWorkRequestBuilder<PushRegistrationWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        // A refresh replaces any pending registration; otherwise the pending one is kept.
        val policy = if (refresh) {
            ExistingWorkPolicy.REPLACE
        } else {
            ExistingWorkPolicy.KEEP
        }
        WorkManager.getInstance(context)
            .enqueueUniqueWork("replica-push-registration", policy, request)

        // Periodic repair of the registration every 15 minutes while connected.
        val repair = PeriodicWorkRequestBuilder<PushRegistrationWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already scheduled periodic run as it is, so repeated schedule calls do
        // not restart its cycle.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "replica-push-repair",
            ExistingPeriodicWorkPolicy.KEEP,
            repair,
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork("replica-push-registration")
        WorkManager.getInstance(context).cancelUniqueWork("replica-push-repair")
    }
}

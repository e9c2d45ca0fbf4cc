/*
 * Enqueues a PersonalNotificationWorker run that waits for a connected network and receives id and
 * owner as input data.
 */
package tz.co.julio.replica

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

/** Queues a one-time fetch of a personal notification, unique per owner and id. */
internal object PersonalNotificationWork {
    fun schedule(context: Context, id: String, owner: Int) {
        // Only ids of exactly 36 characters, each a hex digit or hyphen, are queued; any other id
        // returns without scheduling.
        if (!id.matches(Regex("[a-fA-F0-9-]{36}"))) return
        val request = OneTimeWorkRequestBuilder<PersonalNotificationWorker>()
            .setInputData(workDataOf("id" to id, "owner" to owner))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // The unique name combines owner and id, and KEEP leaves an already queued or running
        // request for that pair in place, so repeated calls add no duplicate.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "personal-notice:$owner:$id", ExistingWorkPolicy.KEEP, request,
        )
    }
}

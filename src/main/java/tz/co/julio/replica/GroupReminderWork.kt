/*
 * Schedules a one-time background check for a group event reminder. It skips scheduling when the
 * conversation id fails NotificationPolicy.safeId or tool is not positive. The job waits for a
 * connected network and retries with exponential backoff starting at 10 seconds.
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

object GroupReminderWork {
    fun schedule(context: Context, conversation: String, tool: Int, owner: Int) {
        if (!NotificationPolicy.safeId(conversation) || tool <= 0) return
        val request = OneTimeWorkRequestBuilder<GroupReminderWorker>()
            .setInputData(workDataOf(
                "conversation" to conversation,
                "tool" to tool,
                "owner" to owner))
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS).build()
        // The name is unique per owner and tool (owner 7, tool 3 gives "group-event:7:3"), and
        // KEEP leaves an already pending job in place, dropping this request.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "group-event:$owner:$tool", ExistingWorkPolicy.KEEP, request)
    }
}

/*
 * Fetches a business thread in the background and then raises a business alert for it, unless the
 * user is already looking at that thread. schedule queues one job per owner and thread, with the
 * thread and owner as input data and a required network connection. doWork reads those values back
 * and checks the session before and after the request. It turns errors into success, a retry or a
 * failure.
 */
package tz.co.julio.replica

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class BusinessNotificationWork(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val application = applicationContext as ReplicaApp
        // A missing thread id or token ends the work as success, so WorkManager never retries it.
        val threadId = inputData.getString("thread") ?: return Result.success()
        val userId = inputData.getInt("owner", 0)
        val token = application.session.token ?: return Result.success()
        // Skip the request when the connection is paused, the user changed or notifications are off.
        if (application.session.connectionPaused || userId != application.session.userId ||
            !application.session.notifications) return Result.success()
        return try {
            // The response is not read; only a call that doesn't throw lets the alert step run.
            application.api.call("business-threads/$threadId", token = token)
            // The session may have changed while the request was running, so check it again.
            if (!application.session.connectionPaused && userId == application.session.userId &&
                token == application.session.token &&
                (!application.foreground || application.activeConversation != "business:$threadId" ||
                    application.session.clientLocked)) {
                // The alert is held back only when the app is in the foreground, its active
                // conversation is "business:" plus this thread id, and the client isn't locked.
                Alerts.business(application, threadId)
            }
            Result.success()
        } catch (error: CancellationException) {
            // Cancellation is rethrown ahead of the generic handler, so a stopped job is never
            // turned into a retry or failure.
            throw error
        } catch (error: Exception) {
            // API errors below 500 are not retried; other failures retry up to three attempts.
            if (error is ApiFailure && error.status < 500) Result.success()
            else if (runAttemptCount < 3) Result.retry()
            else Result.failure()
        }
    }
    companion object {
        fun schedule(c: Context, thread: String, owner: Int) {
            // REPLACE cancels any queued or running job with the same owner-and-thread name, so
            // only the newest request runs.
            WorkManager.getInstance(c).enqueueUniqueWork(
                "business-alert:$owner:$thread", ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<BusinessNotificationWork>()
                    .setInputData(workDataOf("thread" to thread, "owner" to owner))
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS).build())
        }
    }
}

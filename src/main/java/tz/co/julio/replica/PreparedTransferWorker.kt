/*
 * Resumes one queued transfer for the user who queued it, as a WorkManager job. It exits quietly
 * when the session no longer matches or is blocked, defers until the record's retry time, then
 * calls the API. A failed call marks the record waiting or failed to match the result returned.
 */
package tz.co.julio.replica

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONObject

class PreparedTransferWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as ReplicaApp
        val owner = inputData.getInt("owner", 0)
        val id = inputData.getString("id") ?: return Result.failure()
        val credential = app.session.token
        // Success here ends the job with no rerun, so a changed or blocked session drops the work.
        if (owner != app.session.userId || credential == null || app.session.clientLocked || app.session.connectionPaused) return Result.success()
        val transfer = app.transfers.record(id) ?: return Result.success()
        // optLong gives 0 when the key is absent, so such a record proceeds at once.
        if (transfer.optLong("retry_not_before") > System.currentTimeMillis()) return Result.retry()
        return try {
            app.api.resumeTransfer(id)
            Result.success()
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation is never recorded as a failed transfer.
            throw cancelled
        } catch (failure: Exception) {
            // Only I/O failures are temporary; API client errors other than 408/429 are final.
            val temporary = failure is IOException && (failure !is ApiFailure || failure.status >= 500 || failure.status in listOf(408, 429))
            // runAttemptCount also counts runs deferred at the retry-time check, so the run with
            // count 5 marks the transfer failed.
            val retryable = temporary && runAttemptCount < 5
            app.transfers.update(id, if (retryable) "waiting" else "failed", owner = owner, credential = credential)
            if (retryable) Result.retry() else Result.failure()
        }
    }
}

/*
 * Asks the app's update service to verify a download by id. It retries an unverified result while
 * runAttemptCount is below 12, and a thrown error while it is below 3.
 */
package tz.co.julio.replica

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class VerifyUpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        val verified = (applicationContext as ReplicaApp).updates.verify(inputData.getLong("download_id", -1L))
        if (verified) Result.success() else if (runAttemptCount < 12) Result.retry() else Result.failure()
    } catch (error: CancellationException) {
        // Rethrown so that cancellation stops the worker instead of counting as a failure.
        throw error
    } catch (_: Exception) {
        if (runAttemptCount < 3) Result.retry() else Result.failure()
    }
}

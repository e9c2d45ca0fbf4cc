package tz.co.julio.replica

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

/** Tells the server of this phone's pause or resume when pauseConnection could not. */
class ConnectionPauseWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as ReplicaApp
        val owner = inputData.getInt("owner", 0)
        // Another account, or nothing left to tell: done.
        if (owner <= 0 || owner != app.session.userId || app.session.token == null || !app.session.connectionPausePending) return Result.success()
        val paused = app.session.connectionPaused
        return try {
            app.api.call("push/devices/current/connection-pause", "PUT", json("paused" to paused))
            // A change made while the call ran stays pending for its own run.
            if (app.session.connectionPaused == paused) app.session.connectionPausePending = false
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiFailure) {
            if (error.status >= 500 && runAttemptCount < 5) Result.retry() else Result.failure()
        } catch (error: Exception) {
            if (runAttemptCount < 5) Result.retry() else Result.failure()
        }
    }
}

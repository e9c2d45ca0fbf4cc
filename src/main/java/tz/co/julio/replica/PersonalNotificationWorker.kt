package tz.co.julio.replica

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class PersonalNotificationWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as ReplicaApp
        val owner = inputData.getInt("owner", 0)
        // A missing id fails the work for good, with no retry.
        val id = inputData.getString("id") ?: return Result.failure()
        /**
         * Captured before the request; the notification is only shown if the same user and
         * token are still active and the client isn't locked.
         */
        val bound = app.session.token
        return try {
            // Paused, other user, no token or notifications off: nothing is fetched, and the work
            // still succeeds so it isn't retried.
            if (!app.session.connectionPaused && owner == app.session.userId && bound != null && app.session.notifications) {
                val notice = app.api.call(
                    "personal-notifications/$id", token = bound,
                ) as JSONObject
                val item = notice.getJSONObject("notification")
                // Checked again because the session may have changed while the request was
                // running.
                if (owner == app.session.userId && bound == app.session.token && !app.session.clientLocked) {
                    Alerts.personal(app, id, item)
                }
            }
            Result.success()
        } catch (cause: ApiFailure) {
            // Only server errors are retried; other API failures end the work.
            if (cause.status >= 500 && runAttemptCount < 2) Result.retry() else Result.success()
        } catch (cause: CancellationException) { throw cause } catch (cause: Exception) {
            // Other failures retry on the first two runs, then finish as success so the work
            // stops.
            if (runAttemptCount < 2) Result.retry() else Result.success()
        }
    }
}

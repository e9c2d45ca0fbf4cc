/*
 * Runs the scheduled reminder job. It checks the session and alert permission, then fetches the
 * conversation's group tools and alerts only for the matching open event.
 */
package tz.co.julio.replica

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.Instant
import java.util.concurrent.CancellationException
import org.json.JSONObject

class GroupReminderWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as ReplicaApp
        val owner = inputData.getInt("owner", 0)
        val token = app.session.token
        val conversation = inputData.getString("conversation") ?: return Result.failure()
        val tool = inputData.getInt("tool", 0)
        // A missing or different owner, no token, or notifications turned off ends with success,
        // so WorkManager never retries it.
        if (owner <= 0 || owner != app.session.userId || token == null ||
                !app.session.notifications || !Alerts.allowed(app)) return Result.success()
        // While the client is locked it alerts at once with a null title and makes no network
        // call.
        if (app.session.clientLocked) {
            Alerts.groupEvent(app, conversation, tool, null)
            return Result.success()
        }
        return try {
            val response = app.api.call(
                "conversations/$conversation/group-tools", token = token) as JSONObject
            // A missing items array, or no entry with this id and kind "event", ends quietly with
            // success.
            val event = response.optJSONArray("items")?.objects()
                ?.firstOrNull { it.optInt("id") == tool && it.optString("kind") == "event" }
                ?: return Result.success()
            // Only alert the same signed-in user, and only while the event is still open.
            if (!event.optBoolean("closed") && event.optString("my_rsvp") in listOf("going", "maybe") &&
                    runCatching { ServerTime.instant(event.getString("ends_at"))
                        .isAfter(Instant.now()) }.getOrDefault(false) &&
                    app.session.userId == owner && app.session.token == token) {
                // An unparsable ends_at counts as past. The token is checked again after the
                // network call, so a sign-out or account switch during the fetch suppresses the
                // alert.
                Alerts.groupEvent(app, conversation, tool, event.optString("title"))
            }
            Result.success()
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into a result.
            throw error
        } catch (error: Exception) {
            // An ApiFailure never retries. Other errors retry while runAttemptCount is 0 or 1, so
            // the job runs at most three times.
            if (error is ApiFailure || runAttemptCount >= 2) Result.success() else Result.retry()
        }
    }
}

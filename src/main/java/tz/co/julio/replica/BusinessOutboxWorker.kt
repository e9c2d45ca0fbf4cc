/*
 * Sends the signed-in user's queued business-thread messages one at a time while holding the app's
 * sync mutex. Each pending message whose owner and proof match the session is posted. Delivered
 * ones are dropped, 4xx rejections are flagged for attention, and other failures end the run with
 * a retry. The outbox is saved after each handled message, so progress survives an early return.
 */
package tz.co.julio.replica

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import kotlin.coroutines.cancellation.CancellationException

class BusinessOutboxWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as ReplicaApp
        // With no signed-in user or token there is nothing to send, so the work finishes rather
        // than retrying.
        if (app.session.userId <= 0 || app.session.token == null) return Result.success()
        if (app.session.clientLocked) return Result.retry()
        app.syncMutex.withLock {
            val owner = app.session.userId
            val token = app.session.token
            var outbox = app.history.read("business-outbox", owner)
                ?.optJSONArray("items")?.objects().orEmpty()
            // Iterates a snapshot because outbox is reassigned inside the loop.
            for (message in outbox.toList()) {
                if (message.optString("state") != "pending") continue
                if (message.optInt("owner") != owner) continue
                // Messages queued under a different token stay pending and untouched.
                if (message.optString("proof") != businessProof(token)) continue
                try {
                    app.api.call(
                        "business-threads/${message.getString("thread")}/messages",
                        "POST",
                        message.getJSONObject("body"),
                        token = token,
                    )
                    // Delivered messages leave the outbox.
                    outbox = outbox.filter { it.optString("id") != message.optString("id") }
                } catch (cancel: CancellationException) {
                    // Cancellation propagates instead of being treated as a delivery failure.
                    throw cancel
                } catch (failure: Exception) {
                    // Client-side rejections are kept for review; anything else is retried later.
                    if (failure is ApiFailure && failure.status in 400..499) {
                        message.put("state", "needs_attention").put("error", userMessage(failure))
                    } else {
                        // Returns before saving, so this message stays pending, while earlier
                        // deliveries are already persisted.
                        return Result.retry()
                    }
                }
                app.history.save("business-outbox", json("items" to JSONArray(outbox)), owner)
            }
        }
        return Result.success()
    }
}

package tz.co.julio.replica

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Sends the messages queued on this phone (OfflineHistory's outbox), oldest first, for the account
 * that queued them. A message the server refuses is marked failed; one that could not reach it
 * waits for the next run. Together's queued changes follow.
 */
class OutboxWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as ReplicaApp
        val owner = inputData.getInt("owner", 0)
        val credential = app.session.token
        if (owner <= 0 || owner != app.session.userId || credential == null || app.session.clientLocked || app.session.connectionPaused) return Result.success()
        var retry = false
        app.outboxMutex.withLock {
            for (item in app.history.pending()) {
                val now = System.currentTimeMillis()
                if (item.optString("_queue_state") == "failed" || item.optLong("_next_attempt") > now) continue
                val client = item.getString("client_id")
                val conversation = item.getString("conversation")
                // The queue's own fields stay on this phone.
                val payload = JSONObject(item.toString()).apply { listOf("_position", "_queue_state", "_attempts", "_next_attempt", "conversation").forEach(::remove) }
                try {
                    app.history.status(client, "sending")
                    val sent = app.api.call("conversations/$conversation/messages", "POST", payload, expectedToken = credential)
                    app.history.confirm(conversation, client, sent.optJSONObject("message") ?: sent, owner)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: IOException) {
                    // Refusals other than timeouts and rate limits are final; the rest try again later.
                    if (error is ApiFailure && error.status in 400..499 && error.status != 408 && error.status != 429) {
                        app.history.status(client, "failed", 0, error.userMessage())
                    } else {
                        app.history.status(client, "queued", now + 30_000L * (item.optInt("_attempts") + 1), error.userMessage())
                        retry = true
                    }
                }
            }
        }
        // Together's queued changes go after the messages, once the lock is released.
        if (!TogetherQueue.drain(app, owner, credential)) retry = true
        return if (retry && runAttemptCount < 8) Result.retry() else Result.success()
    }
}

/*
 * Pulls incremental changes for one cached conversation from the server and applies them to local
 * history. doWork reads the owner and conversation from the input data, checks that the session
 * still matches, then runs syncConversation while holding app.syncMutex. syncConversation may
 * refresh the conversation list and then pages through changes using the cursor stored in the
 * cached thread. doWorkCurrent is checked again before and after each network call, so a session
 * or token change, a client lock or opening the conversation ends the run without writing
 * anything.
 */
package tz.co.julio.replica

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class ReplicaSyncWorker(context: Context, params: WorkerParameters) :
        CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as ReplicaApp
        val userId = inputData.getInt("owner", 0)
        val conversationId = inputData.getString("conversation") ?: return Result.success()
        val token = app.session.token
        // A missing conversation or a stale session ends as success, so WorkManager schedules no
        // retry.
        if (!doWorkCurrent(app, userId, token, conversationId)) return Result.success()
        // Serialize with other sync work on the shared mutex.
        return app.syncMutex.withLock {
            try {
                syncConversation(app, userId, token, conversationId)
            } catch (e: CancellationException) {
                throw e
            } catch (error: ApiFailure) {
                // Other statuses and non-API exceptions retry while runAttemptCount is below 4.
                // Because it starts at 0, that allows four retries before failure.
                when (error.status) {
                    403, 423 -> {
                        // Access lost: drop the local copy of this conversation.
                        app.history.forgetConversation(conversationId)
                        Result.success()
                    }
                    // The request no longer applies; finish without retrying.
                    401, 404, 410, 422 -> Result.success()
                    else ->
                            if (runAttemptCount < 4) Result.retry()
                            else Result.failure()
                }
            } catch (e: Exception) {
                if (runAttemptCount < 4) Result.retry() else Result.failure()
            }
        }
    }

    private suspend fun syncConversation(
            app: ReplicaApp,
            userId: Int,
            token: String?,
            conversationId: String
    ): Result {
        if (!app.foreground) {
            val reconciled = InboxReconciliation.load(app.api, token)
            // This is checked again after the network load so that a list fetched for an outdated
            // session is not saved.
            if (!doWorkCurrent(app, userId, token, conversationId)) return Result.success()
            app.history.save(
                    "list",
                    json("conversations" to reconciled.getJSONArray("conversations")),
                    userId
            )
        }
        // Without a cached thread, or with locked membership, there is nothing to apply, and the
        // run succeeds.
        val cache = app.history.read("thread:$conversationId", userId) ?: return Result.success()
        val thread = cache.optJSONObject("thread") ?: return Result.success()
        if (thread.optJSONObject("membership")?.optBoolean("locked") == true)
                return Result.success()
        // optString yields "" for a missing key and "null" for a JSON null, and both mean that no
        // cursor exists yet.
        var committedCursor = thread.optString("_changes_cursor").takeIf {
            it.isNotBlank() && it != "null"
        }
        var applied = 0
        // At most eight pages per run; the cursor stored with each page lets a
        // retried run continue from there.
        while (applied < 8) {
            applied++
            if (!doWorkCurrent(app, userId, token, conversationId)) return Result.success()
            // Only a request without a cursor sends the known list. Once a cursor exists, an empty
            // array is sent.
            val known = if (committedCursor == null) app.history.known(conversationId) else
                emptyList()
            val page = app.api.call("conversations/$conversationId/changes", "POST", json(
                "cursor" to committedCursor,
                "known" to JSONArray(known)), token = token)
            if (!doWorkCurrent(app, userId, token, conversationId)) return Result.success()
            val nextCursor = page.getString("cursor")
            // The round trip through toString copies the thread, so the cached object is not
            // mutated. The copy carries the new cursor and version into applyPage alongside the
            // page.
            val updatedThread = JSONObject(thread.toString())
                .put("_changes_cursor", nextCursor)
                .put("_changes_version", page.optLong("version"))
            app.history.applyPage(
                conversationId, updatedThread,
                page.optJSONArray("messages")?.let { objects(it) } ?: emptyList(),
                page.optJSONArray("removed")?.let { values -> List(values.length()) {
                    values.getInt(it)
                } } ?: emptyList(),
                userId,
                page.optBoolean("reset"),
                page.optJSONObject("history_range")?.let {
                    Pair(it.optLong("start"), it.optLong("end"))
                })
            committedCursor = nextCursor
            // For example, if eight pages all report has_more, the loop exits and returns retry,
            // and the next run resumes from the stored cursor.
            if (!page.optBoolean("has_more")) return Result.success()
        }
        return Result.retry()
    }

    private fun doWorkCurrent(
            app: ReplicaApp,
            userId: Int,
            token: String?,
            conversationId: String
    ): Boolean {
        // Every condition must hold: the connection is not paused, the user is positive and
        // unchanged, the token is unchanged and non-null, the client is unlocked, the cache
        // belongs to the session, and the worker is not stopped.
        return !app.session.connectionPaused && userId > 0 && userId == app.session.userId &&
                token != null && app.session.token == token &&
                !app.session.clientLocked && app.session.cacheBelongsToSession(userId) &&
                // Skip the conversation that is open in the foreground.
                (!app.foreground || app.activeConversation != conversationId) && !isStopped
    }
}

/*
 * Keeps a per-user outbox of business-thread messages in history under "business-outbox", so a
 * message survives a failed send. sendBusinessMessage holds the app's syncMutex while it saves the
 * message as pending, schedules the unique outbox worker and then posts it. Success removes the
 * item, a 4xx response marks it needs_attention, and any other failure leaves it pending and
 * schedules the worker again. Each item stores a hash of the session token, which
 * retryBusinessPending checks before resending.
 */
package tz.co.julio.replica

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores a SHA-256 hash of the token as 64 lowercase hex characters (two per byte) instead of the
 * token itself; a null token hashes the same as an empty one.
 */
internal fun businessProof(token: String?): String {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest((token ?: "").toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { "%02x".format(it) }
}

suspend fun sendBusinessMessage(
    model: InboxModel,
    thread: String,
    body: JSONObject
): Boolean = model.app.syncMutex.withLock {
    val owner = model.app.session.userId
    val token = model.app.session.token
    // Throws IllegalStateException before anything is queued unless there is a user id above zero,
    // a token, and the client is not locked.
    check(owner > 0 && token != null && !model.app.session.clientLocked)
    val queued = model.app.history.read("business-outbox", owner)
        ?.optJSONArray("items")?.objects().orEmpty()
    val id = body.getString("client_id")
    val queuedItem = json(
        "id" to id,
        "thread" to thread,
        "owner" to owner,
        "proof" to businessProof(token),
        "body" to body,
        "state" to "pending"
    )
    // Drops any earlier entry with the same client_id, so resending a body never leaves a
    // duplicate; the new item goes at the end.
    val queuedItems = queued.filterNot { it.optString("id") == id } + queuedItem
    model.app.history.save(
        "business-outbox",
        json("items" to JSONArray(queuedItems)),
        owner
    )
    // The worker is scheduled before the request, so the saved item already has work queued even
    // if the send below never finishes.
    WorkManager.getInstance(model.app).enqueueUniqueWork(
        "replica-business-outbox",
        ExistingWorkPolicy.APPEND_OR_REPLACE,
        OneTimeWorkRequest.Builder(BusinessOutboxWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
            .build()
    )
    try {
        model.api.call("business-threads/$thread/messages", "POST", body, token = token)
        // Saves the list that was read under the lock, minus this id; because the mutex is held,
        // no other writer can add items in between.
        model.app.history.save(
            "business-outbox",
            json("items" to JSONArray(
                queuedItems.filterNot { it.optString("id") == id }
            )),
            owner
        )
        true
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it is not treated as a send failure that returns false.
        throw error
    } catch (error: Exception) {
        if (error is ApiFailure && error.status in 400..499) {
            // Client errors stay queued for the user to resolve instead of being retried.
            queuedItem.put("state", "needs_attention").put("error", error.userMessage())
            model.app.history.save(
                "business-outbox",
                json("items" to JSONArray(queuedItems)),
                owner
            )
            throw error
        } else {
            // Other failures, such as an I/O error or a non-4xx status, keep the item pending,
            // schedule the worker again and return false.
            WorkManager.getInstance(model.app).enqueueUniqueWork(
                "replica-business-outbox",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequest.Builder(BusinessOutboxWorker::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
                    .build()
            )
            false
        }
    }
}

suspend fun discardBusinessPending(model: InboxModel, id: String) {
    // Removes the entry for the current user only; an unknown id saves the list unchanged.
    model.app.syncMutex.withLock {
        val owner = model.app.session.userId
        val queued = model.app.history.read("business-outbox", owner)
            ?.optJSONArray("items")?.objects().orEmpty()
        model.app.history.save(
            "business-outbox",
            json("items" to JSONArray(queued.filterNot { it.optString("id") == id })),
            owner
        )
    }
}

suspend fun retryBusinessPending(model: InboxModel, row: JSONObject): Boolean {
    // A stored row from another owner or token throws IllegalStateException; otherwise it is
    // resent and replaces itself by client_id.
    check(
        row.optInt("owner") == model.app.session.userId &&
            row.optString("proof") == businessProof(model.app.session.token)
    ) {
        "This queued message belongs to an earlier session."
    }
    return sendBusinessMessage(
        model,
        row.getString("thread"),
        row.getJSONObject("body")
    )
}

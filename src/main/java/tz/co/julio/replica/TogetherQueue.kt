/*
 * Keeps a per-user saved queue of API requests under KEY, appends to it, removes from it and
 * replays it. add, remove and updateSaved read, change and save the list while holding the app's
 * outbox mutex. drain reads a snapshot without the lock and sends each pending item in order.
 * After each result it rewrites the saved list under the lock, so items added in the meantime are
 * kept. Session checks on user, token, lock and pause stop the work when the account changes.
 */
package tz.co.julio.replica

import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object TogetherQueue {
    const val KEY = "together:pending"

    suspend fun add(
        model: InboxModel,
        path: String,
        method: String,
        payload: JSONObject,
        plan: Int = 0,
        expectedOwner: Int = model.app.session.userId
    ) {
        val app = model.app
        // expectedOwner defaults to the current user, so with the default this fails only for a
        // locked client or a non-positive user id.
        require(expectedOwner > 0 && app.session.userId == expectedOwner && !app.session.clientLocked) { "Your account changed. Reopen Together." }
        app.outboxMutex.withLock {
            // The session may have changed while waiting for the lock.
            require(app.session.userId == expectedOwner && !app.session.clientLocked) { "Your account changed. Reopen Together." }
            val saved = app.history.read(KEY, expectedOwner)
            val items = saved?.optJSONArray("items")?.objects().orEmpty()
            // This is true only for a nonzero plan that already has a saved item, whatever that
            // item's state; plan 0 never counts as pending.
            val planPending = plan != 0 && items.any { it.optInt("plan") == plan }
            require(TogetherQueuePolicy.mayAdd(items.size, planPending)) { "Review or sync the existing pending changes before adding more for this plan (50-change queue limit)." }
            val item = json(
                "id" to UUID.randomUUID().toString(),
                "path" to path,
                "method" to method,
                "payload" to payload,
                "plan" to plan,
                "state" to "pending",
                "created_at" to System.currentTimeMillis()
            )
            // The new item goes at the end, so drain sends items in the order they were added.
            app.history.save(KEY, json("items" to JSONArray(items + item)), expectedOwner)
        }
        // Scheduling runs after the lock is released.
        Outbox.schedule(app)
    }

    suspend fun remove(app: ReplicaApp, id: String) {
        app.outboxMutex.withLock {
            val owner = app.session.userId
            val saved = app.history.read(KEY, owner)
            val items = saved?.optJSONArray("items")?.objects().orEmpty()
            // An unknown id leaves the list unchanged, but it is still saved; a missing saved
            // entry is saved as an empty list.
            val remaining = items.filterNot { it.optString("id") == id }
            app.history.save(KEY, json("items" to JSONArray(remaining)), owner)
        }
    }

    suspend fun drain(app: ReplicaApp, owner: Int, token: String?): Boolean {
        // Returns true when nothing is sent. Returns false only on an IOException or an ApiFailure
        // that needs no review, which stops the loop and leaves the rest pending.
        if (token == null || app.session.userId != owner || app.session.clientLocked || app.session.connectionPaused) return true
        val saved = app.history.read(KEY, owner)
        val items = saved?.optJSONArray("items")?.objects().orEmpty()
        for (item in items) {
            if (item.optString("state") != "pending") continue
            // Checked again before each call because the session may change while earlier calls
            // run.
            if (app.session.userId != owner || app.session.token != token || app.session.clientLocked || app.session.connectionPaused) return true
            try {
                val response = app.api.call(item.getString("path"), item.getString("method"), item.getJSONObject("payload"), token = token)
                if (app.session.userId != owner || app.session.token != token) return true
                // Segment 1 of the path is used, e.g. "conversations/42/messages" gives "42".
                val conversationID = item.getString("path").split('/').getOrNull(1)
                val message = response.optJSONObject("message")
                if (conversationID != null && message != null) {
                    message.optJSONObject("together_plan")?.let { app.history.save("together:plan:$conversationID:${it.optInt("id")}", json("plan" to it), owner) }
                    app.history.read("thread:$conversationID", owner)?.optJSONObject("thread")?.let { app.history.applyPage(conversationID, it, listOf(message), expectedOwner = owner) }
                }
                // Removed by id from a fresh read rather than from the snapshot.
                updateSaved(app, owner) { list -> list.removeAll { it.optString("id") == item.optString("id") } }
            } catch (error: ApiFailure) {
                if (TogetherQueuePolicy.requiresReview(error.status)) {
                    // The matching entry in the saved list is marked as well. Items in review are
                    // skipped on later drains.
                    item.put("state", "review")
                    item.put("error", error.userMessage())
                    updateSaved(app, owner) { list ->
                        list.find { it.optString("id") == item.optString("id") }?.let {
                            it.put("state", "review")
                            it.put("error", item.optString("error"))
                        }
                    }
                    // For these statuses the cached plan for this item's conversation and plan id
                    // is forgotten.
                    if (error.status == 403 || error.status == 404 || error.status == 410) {
                        item.optString("path").split('/').getOrNull(1)?.let {
                            app.history.forget("together:plan:$it:${item.optInt("plan")}")
                        }
                    }
                } else {
                    return false
                }
            } catch (_: IOException) {
                return false
            }
        }
        return true
    }

    private suspend fun updateSaved(app: ReplicaApp, owner: Int, change: (MutableList<JSONObject>) -> Unit) {
        app.outboxMutex.withLock {
            // Reads the list again under the lock so entries saved after drain's snapshot are not
            // lost.
            val current = app.history.read(KEY, owner)?.optJSONArray("items")?.objects().orEmpty().toMutableList()
            change(current)
            app.history.save(KEY, json("items" to JSONArray(current)), owner)
        }
    }

}

package tz.co.julio.replica

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The steps of the latest call on this phone (history key "call-diagnostics"), kept for the
 * signed-in account to read when a call goes wrong. Errors keep only their type.
 */
class CallDiagnostics(private val app: ReplicaApp) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private var current = JSONObject()

    /** Starts a new record, or adds the server's media context to the one under way. */
    fun begin(context: JSONObject?) = write {
        if (!current.has("context") || context?.has("call_id") == true) current = json("context" to JSONObject(), "events" to JSONArray())
        context?.keys()?.forEach { current.getJSONObject("context").put(it, context.get(it)) }
    }

    fun record(event: String, error: Throwable? = null) = write {
        val events = current.optJSONArray("events") ?: JSONArray().also { current.put("events", it) }
        events.put(json("event" to event, "at" to System.currentTimeMillis(), "error" to error?.javaClass?.simpleName))
        // Only the latest 50 steps are kept.
        while (events.length() > 50) events.remove(0)
    }

    private fun write(change: () -> Unit) {
        val owner = app.session.userId
        scope.launch {
            mutex.withLock {
                change()
                if (owner > 0 && owner == app.session.userId) runCatching { app.history.save("call-diagnostics", JSONObject(current.toString()), owner) }
            }
        }
    }
}

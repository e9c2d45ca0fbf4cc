package tz.co.julio.replica

import android.content.Context
import org.json.JSONArray

/**
 * The latest incoming-call alert steps on this phone (push received, verified, rung, rejected),
 * with the error type of a failed step; cleared with the account's private data.
 */
class CallAlertDiagnostics(app: ReplicaApp) {
    private val prefs = app.getSharedPreferences("replica-call-alerts", Context.MODE_PRIVATE)

    @Synchronized
    fun record(event: String, error: Throwable? = null) {
        val events = runCatching { JSONArray(prefs.getString("events", "[]")) }.getOrDefault(JSONArray())
        events.put(json("event" to event, "at" to System.currentTimeMillis(), "error" to error?.javaClass?.simpleName))
        // Only the latest 30 steps are kept.
        while (events.length() > 30) events.remove(0)
        prefs.edit().putString("events", events.toString()).apply()
    }

    @Synchronized
    fun clear() { prefs.edit().clear().apply() }
}

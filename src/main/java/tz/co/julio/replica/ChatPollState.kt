/*
 * Holds one conversation's polls as Compose state: refresh loads them, vote posts a choice, and
 * both pass the response through accept. Every write checks `current`, so a response that arrives
 * after the session, active conversation, lock state or membership changes is dropped. Requests
 * only start when `available` also holds, meaning online and in the foreground. Only one vote runs
 * at a time, tracked by `voting`.
 */
package tz.co.julio.replica

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.util.concurrent.CancellationException

class ChatPollState(
    private val model: InboxModel,
    private val conversation: String?,
    private val owner: Int,
    private val token: String?,
) {
    var items by mutableStateOf<List<JSONObject>>(emptyList())
        private set

    var voting by mutableStateOf<Int?>(null)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    var initialized by mutableStateOf(false)
        private set

    /**
     * True only while owner is positive, the token is non-blank, the session still has this owner
     * and token, this conversation is active, the app is unlocked and membership status is exactly
     * "active".
     */
    private val current: Boolean
        get() = owner > 0 &&
            token?.isNotBlank() == true &&
            conversation != null &&
            model.app.session.userId == owner &&
            model.app.session.token == token &&
            model.state.value.active == conversation &&
            !model.state.value.appLocked &&
            model.state.value.thread
                ?.optJSONObject("membership")
                ?.optString("status") == "active"

    private val available: Boolean
        get() = current && !model.state.value.offline && model.app.foreground

    private fun accept(result: JSONObject) {
        if (!current) {
            return
        }
        // A missing items array yields an empty list; only entries whose kind is "poll" are kept,
        // replacing earlier polls.
        items = result.optJSONArray("items")?.objects().orEmpty().filter {
            it.optString("kind") == "poll"
        }
        error = null
    }

    suspend fun refresh() {
        if (!available) {
            return
        }
        try {
            accept(
                model.api.call(
                    "conversations/$conversation/group-tools",
                    token = token,
                ),
            )
        } catch (cause: CancellationException) {
            // Rethrown so coroutine cancellation isn't reported as an error.
            throw cause
        } catch (cause: Exception) {
            if (current) {
                // These statuses clear the shown polls, while other failures keep the last list
                // beside the message.
                if (cause is ApiFailure && cause.status in listOf(401, 403, 404, 423)) {
                    items = emptyList()
                }
                error = cause.userMessage()
            }
        } finally {
            // Set after the first finished attempt, whether it succeeded or failed.
            if (current) {
                initialized = true
            }
        }
    }

    suspend fun vote(poll: Int, choice: Int) {
        if (!available || voting != null) {
            return
        }
        val row = items.firstOrNull { it.optInt("id") == poll } ?: return
        // If pollCounts gives three entries, only choices 0 to 2 are sent, and closed polls are
        // skipped.
        if (row.optBoolean("closed") || choice !in pollCounts(row).indices) {
            return
        }
        voting = poll
        error = null
        try {
            accept(
                model.api.call(
                    "conversations/$conversation/group-tools/$poll/vote",
                    "POST",
                    json("choice" to choice),
                    token = token,
                ),
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            if (current) {
                error = cause.userMessage()
            }
        } finally {
            // Cleared even on failure or cancellation so a later vote can start.
            voting = null
        }
    }
}

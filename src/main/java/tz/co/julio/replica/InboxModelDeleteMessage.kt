/*
 * Finalizes a message deletion once its undo window has passed, then clears the pending deletion
 * from state.
 */
package tz.co.julio.replica

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun InboxModel.deleteMessageRecord(result: JSONObject, id: String) {
    // With no undo_ms given, this waits 5150 ms.
    delay(result.optLong("undo_ms", 5000L) + 150L)
    try {
        api.call(
            "conversations/$id/message-deletions/${result.getString("id")}",
            "POST"
        )
        mutable.update { it.copy(deletion = null) }
        refreshSoon()
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the wait is not reported as a failure.
        throw e
    } catch (e: Exception) {
        failure(e)
    }
}

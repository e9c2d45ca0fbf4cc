/*
 * Reloads the active conversation and stores it as the thread if that conversation is still
 * active.
 */
package tz.co.julio.replica

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

suspend fun InboxModel.refreshActiveConversation() {
    val conversationId = mutable.value.active ?: return

    val result = runCatching {
        threadRequest(conversationId, "conversations/" + conversationId)
    }

    if (result.isSuccess) {
        val conversation = result.getOrThrow()

        // The active conversation can change during the request, and this check keeps a stale
        // result from replacing it.
        if (mutable.value.active == conversationId) {
            mutable.update {
                it.copy(thread = conversation)
            }
        }
    }

    val caught = result.exceptionOrNull()

    // Other failures are dropped, but cancellation is rethrown so the coroutine still stops.
    if (caught != null && caught is CancellationException) {
        throw caught
    }
}

package tz.co.julio.replica

import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Queues a message on this phone; the outbox sends it when there is a network, and it shows at once as queued. */
fun InboxModel.send(conversation: String, body: String, resources: List<String>, sticker: String? = null, reply: Int? = null, resourceDetails: JSONArray? = null, fade: JSONObject? = null) {
    viewModelScope.launch {
        runCatching {
            app.history.enqueue(conversation, body, resources, UUID.randomUUID().toString(), sticker, reply, resourceDetails, fade = fade)
            mutable.update { it.copy(reply = null) }
            showQueue(conversation)
            Outbox.schedule(app)
        }.onFailure(::failure)
    }
}

/** Queues a failed message again under its own client id. */
fun InboxModel.retryMessage(message: JSONObject) {
    val conversation = mutable.value.active ?: return
    viewModelScope.launch {
        runCatching {
            app.history.enqueue(conversation, message.optString("body"), emptyList(), message.getString("client_id"))
            showQueue(conversation)
            Outbox.schedule(app)
        }.onFailure(::failure)
    }
}

/** The open thread's queued rows follow the outbox: what is still waiting, and how. */
internal suspend fun InboxModel.showQueue(conversation: String) {
    val queued = app.history.optimistic(conversation)
    if (mutable.value.active == conversation) mutable.update { it.copy(messages = it.messages.filter { message -> message.optInt("id") > 0 } + queued) }
}

/** Loads the page before the oldest message shown (or before the given sequence). */
fun InboxModel.older(before: Long = mutable.value.messages.filter { it.optInt("id") > 0 }.minOfOrNull { it.optLong("sequence") } ?: Long.MAX_VALUE) {
    val id = mutable.value.active ?: return
    if (mutable.value.historyLoading || !mutable.value.historyMore) return
    mutable.update { it.copy(historyLoading = true) }
    viewModelScope.launch {
        try {
            // The stored history answers first; the server only for what this phone lacks.
            val local = app.history.older(id, before)
            val more = if (local.isNotEmpty()) true else {
                val page = threadRequest(id, "conversations/$id/messages?limit=30&before=$before")
                val messages = page.optJSONArray("messages")?.objects().orEmpty()
                val thread = mutable.value.thread ?: JSONObject()
                if (messages.isNotEmpty()) app.history.applyPage(id, thread, messages, coverage = messages.minOf { it.optLong("sequence") } to before - 1)
                page.optBoolean("has_more")
            }
            // The thread shows the window of stored messages; widening it shows the older ones.
            historyWindow.update { (end, limit) -> end to limit + 30 }
            mutable.update { it.copy(historyLoading = false, historyMore = more) }
        } catch (error: CancellationException) {
            mutable.update { it.copy(historyLoading = false) }
        } catch (error: Exception) {
            mutable.update { it.copy(historyLoading = false) }
            failure(error)
        }
    }
}

/** What the open thread holds, for the server to answer with what it lacks. */
internal fun InboxModel.syncBody(id: String, existing: List<JSONObject>): JSONObject =
    json("conversation_id" to id, "after" to (existing.filter { it.optInt("id") > 0 }.maxOfOrNull { it.optLong("sequence") } ?: 0L))

/** A request whose failure comes back in the Result; cancellation still cancels. */
internal suspend fun <T> recoveryRequest(request: suspend () -> T): Result<T> = try {
    Result.success(request())
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    Result.failure(error)
}

internal suspend fun InboxModel.bootstrapRequest(credential: String): JSONObject = loadBootstrapResponse(credential)

/** Another member changed the open chat: its details and the messages this phone lacks are fetched. */
internal fun InboxModel.conversationChanged(data: JSONObject) {
    val id = data.optString("conversation_id").takeIf { it.isNotBlank() && it == mutable.value.active } ?: return
    viewModelScope.launch {
        refreshActiveConversation()
        refreshVerifiedMessages(true, id, mutable.value.messages).onSuccess { page ->
            val messages = page?.optJSONArray("messages")?.objects().orEmpty()
            if (messages.isNotEmpty() && mutable.value.active == id) app.history.applyPage(id, mutable.value.thread ?: JSONObject(), messages)
        }
    }
}

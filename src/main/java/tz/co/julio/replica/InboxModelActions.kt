package tz.co.julio.replica

import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

fun InboxModel.announce(text: String) = notice(text)

/** Reacts to a message of the open chat; the server answers the message with its reactions. */
fun InboxModel.react(id: Int, kind: String) {
    val conversation = mutable.value.active ?: return
    viewModelScope.launch {
        runCatching {
            acceptEdit(conversation, api.call("conversations/$conversation/messages/$id/reactions", "POST", json("reaction" to kind)).getJSONObject("message"))
        }.onFailure(::failure)
    }
}

/** The server's newer copy of a message replaces the open chat's own. */
internal suspend fun InboxModel.acceptEdit(conversation: String, message: JSONObject) {
    val thread = mutable.value.thread?.takeIf { mutable.value.active == conversation } ?: return
    // Locked chats are kept in memory only.
    if (thread.optJSONObject("membership")?.optBoolean("locked") != true) app.history.applyPage(conversation, thread, listOf(message))
    mutable.update { it.copy(messages = it.messages.map { old -> if (old.optInt("id") == message.optInt("id")) message else old }) }
}

/** Fetches a changed message of the open chat again; one the server no longer has goes from this phone too. */
internal suspend fun InboxModel.refreshMessage(id: Int) {
    val conversation = mutable.value.active ?: return
    if (mutable.value.messages.none { it.optInt("id") == id }) return
    try {
        acceptEdit(conversation, threadRequest(conversation, "conversations/$conversation/messages/$id").getJSONObject("message"))
    } catch (error: ApiFailure) {
        if (error.status == 404) forgetMessage(conversation, id) else throw error
    }
}

private suspend fun InboxModel.forgetMessage(conversation: String, id: Int) {
    app.history.removeHere(conversation, id)
    mutable.update { it.copy(messages = it.messages.filterNot { message -> message.optInt("id") == id }) }
}

/** Deletes a message from this phone only; other members keep theirs. */
fun InboxModel.removeMessageHere(id: Int) {
    val conversation = mutable.value.active ?: return
    viewModelScope.launch { runCatching { forgetMessage(conversation, id) }.onFailure(::failure) }
}

/**
 * Deletes the user's own message for everyone. The server holds the deletion for its undo window;
 * unless undone, this phone then commits it and drops its copy.
 */
fun InboxModel.delete(id: Int) {
    val conversation = mutable.value.active ?: return
    viewModelScope.launch {
        runCatching { api.call("conversations/$conversation/message-deletions", "POST", json("message_id" to id)) }
            .onSuccess { result ->
                mutable.update { it.copy(deletion = result) }
                deleting = launch {
                    deleteMessageRecord(result, conversation)
                    runCatching { refreshMessage(id) }
                }
            }.onFailure(::failure)
    }
}

/** Within the undo window the deletion is dropped before it is committed. */
fun InboxModel.undoDelete() {
    deleting?.cancel()
    mutable.update { it.copy(deletion = null) }
}

/** A private reminder to answer a message; the server sends it unless a reply comes first. */
fun InboxModel.remindReply(conversation: String, id: Int, at: Instant) {
    viewModelScope.launch {
        runCatching { api.call("conversations/$conversation/messages/$id/reply-reminder", "POST", json("remind_at" to at.toString())) }
            .onFailure(::failure)
    }
}

/** Keeps a photo or video of a direct chat among the two members' Moments Together. */
fun InboxModel.saveMomentTogether(conversation: String, id: Int, resource: String, caption: String) {
    viewModelScope.launch {
        runCatching {
            api.call("conversations/$conversation/moments-together", "POST", json("message_id" to id, "resource_id" to resource, "caption" to caption.trim()))
        }.onFailure(::failure)
    }
}

/** Voice search opens a group's Spark at the found message. */
fun InboxModel.openSparkTranscript(message: JSONObject, messageId: Int, groupId: Int) {
    sparkToOpen = message.put("id", messageId).put("group_id", groupId)
}

// Sparks Assist: whether the server's assistant is ready, and the account's plan and trial.
internal suspend fun InboxModel.assistantHealth(credential: String?): JSONObject = api.call("sparks/assist", expectedToken = credential)

internal suspend fun InboxModel.extensionsAccess(credential: String?): JSONObject = api.call("sparks", expectedToken = credential)

/**
 * Simple maths is solved on this phone; anything else goes to the server, which the sheet only
 * allows with consent. A selected message is sent as the source with its chat.
 */
internal suspend fun InboxModel.askAssistant(
    credential: String?, owner: Int, chat: String?, message: Int?, mode: String, operation: String,
    source: String, prompt: String, variable: String, consent: Boolean,
): String {
    if (mode == "math" && operation == "simplify") runCatching { LocalMath.calculate(source) }.onSuccess { return it }
    val payload = json("text" to source, "mode" to mode, "consent" to consent, "operation" to operation, "variable" to variable)
    if (message != null) payload.put("message", message).put("conversation", chat)
    if (mode != "math") payload.put("prompt", prompt)
    return assistAnswer(api.call("sparks/assist", "POST", payload, expectedToken = credential))
}

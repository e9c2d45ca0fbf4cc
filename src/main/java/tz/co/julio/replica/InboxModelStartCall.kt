/*
 * Starts an outgoing audio or video call: it posts a simple-mode room request titled from the
 * conversation list or the open thread, then either parks the caller in a waiting room with an
 * admission loop or joins the returned room through app.calls. The creatingCall flag blocks
 * overlapping starts and is cleared in finally on every exit, including throws and early returns.
 */
package tz.co.julio.replica

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Creates a call room for the conversation on the backend, then joins it. */
internal suspend fun InboxModel.startCall(conversationId: String?, callKind: String) {
    // With no id given and no open conversation, this throws before any state is touched.
    val targetConversation = conversationId ?: mutable.value.active
        ?: throw IllegalStateException("Open a conversation to call.")
    require(callKind in listOf("audio", "video"))
    // Returns quietly while a start is in flight or a call room is set, so a double tap posts only
    // one room.
    if (creatingCall || app.calls.state.value.roomId != null) return
    creatingCall = true
    val credential = app.session.token
    try {
        val title = if (targetConversation != mutable.value.active) {
            mutable.value.conversations.firstOrNull { it.optString("id") == targetConversation }?.optString("name") ?: "Call"
        } else mutable.value.thread?.optString("name") ?: "Call"
        val payload = json("mode" to "simple", "call_kind" to callKind, "title" to title, "conversation_id" to targetConversation)
        // For a conversation other than the open one, group_avatar_url is used when avatar_url is
        // blank or the literal "null".
        val fallbackImageUrl = if (targetConversation != mutable.value.active) {
            mutable.value.conversations.firstOrNull { it.optString("id") == targetConversation }
                ?.let { conversation ->
                    conversation.optString("avatar_url").takeUnless { it.isBlank() || it == "null" }
                        ?: conversation.optString("group_avatar_url")
                }
        } else mutable.value.thread.let { thread ->
            if (thread?.optString("type") == "group") thread.optString("avatar_url")
            // For a direct chat, show the other member's avatar.
            else thread?.optJSONArray("members")?.objects()?.firstOrNull { it.optInt("id") != app.session.userId }?.optString("avatar_url")
        }
        val room = api.call("rooms", "POST", payload, credential = credential)
        // A login change during the request means the room belongs to an old session, so the
        // result is dropped.
        if (app.session.token != credential) throw CancellationException("Session changed")
        app.activeCallConversation = targetConversation
        // A call already going on in the chat takes this caller into its waiting room until a host admits them.
        if (room.optJSONObject("participant")?.optString("status") == "waiting") {
            mutable.update { it.copy(waitingRoom = room) }
            waiting = viewModelScope.launch { joinRoomAdmissionLoop(this@startCall, room) }
            return
        }
        app.calls.join(
            room.getString("room_id"),
            room.optString("title", "Call"),
            kind = room.optString("call_kind", callKind),
            startAudio = true,
            startVideo = callKind == "video",
            outgoing = true,
            avatarUrl = fallbackImageUrl,
        )
    } finally {
        creatingCall = false
    }
}

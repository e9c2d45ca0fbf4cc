package tz.co.julio.replica

import java.time.Instant
import java.util.concurrent.CancellationException
import org.json.JSONObject

// The composer tools' scheduled messages: made, listed and cancelled under sparks/scheduled.

/**
 * Schedules the body for the conversation. The request is pinned to the session that asked; the
 * client token makes a retry answer the message already scheduled.
 */
suspend fun InboxModel.scheduleMessage(userId: Int, token: String?, clientToken: String, conversationId: String, bodyMd: String, sendAt: Instant): JSONObject {
    if (app.session.userId != userId) throw CancellationException("Session changed")
    return api.call(
        "sparks/scheduled", "POST",
        json("conversation_id" to conversationId, "body" to bodyMd, "client_token" to clientToken, "send_at" to sendAt.toString()),
        expectedToken = token,
    )
}

suspend fun InboxModel.scheduledMessages(): Result<List<JSONObject>> = result { api.call("sparks/scheduled").optJSONArray("items")?.objects().orEmpty() }

suspend fun InboxModel.cancelScheduledMessage(id: Int): Result<JSONObject> = result { api.call("sparks/scheduled/$id", "DELETE") }

// Failures carry the message a person reads; cancellation is not a failure.
private suspend fun <T> result(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    Result.failure(Exception(error.userMessage(), error))
}

/*
 * Queues a PATCH to an existing plan after checking that the session still matches the caller's
 * snapshot, shows any failure in the error state, and always clears busy.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun patchTogetherPlan(model: InboxModel, owner: Int, credential: String, conversation: String, extra: JSONObject, action: String, plan: JSONObject, id: Int, error: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        // The plan may only be changed by the same signed-in, unlocked account that still has this chat open
        check(model.app.session.userId == owner && model.app.session.token == credential && model.state.value.active == conversation && !model.app.session.clientLocked) { "Reopen this chat after unlocking your account." }
        // Reparsing copies the extra fields, so the caller's object is left unchanged; a fresh
        // client_id and the plan's revision, 0 if absent, are added.
        TogetherQueue.add(model, "conversations/$conversation/plans/$id", "PATCH", JSONObject(extra.toString()).put("client_id", UUID.randomUUID().toString()).put("action", action).put("revision", plan.optInt("revision")), id, owner)
    } catch (error: CancellationException) { throw error } catch (failure: Exception) { error.value = userMessage(failure) } finally { busy.value = false }
}

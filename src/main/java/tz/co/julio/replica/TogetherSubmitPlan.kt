/*
 * Builds a plan request from the form state and queues a POST that either creates a plan in the
 * target conversation or converts an existing one; on success it marks the draft consumed, clears
 * it, notifies and dismisses.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun submitTogetherPlan(retry: String, steps: List<String>, callRoom: String, topic: Int?, source: JSONObject?, conversion: JSONObject?, target: String, model: InboxModel, owner: Int, draftKey: String, dismiss: () -> Unit, busy: MutableState<Boolean>, error: MutableState<String?>, due: MutableState<String>, title: MutableState<String>, kind: MutableState<String>, template: MutableState<String>, consumed: MutableState<Boolean>, state: State<InboxState>) {
    busy.value = true
    error.value = null
    try {
        // client_id comes from retry, so resubmitting with the same value sends the same id; the
        // title is trimmed and due is converted by togetherDate.
        val data = json(
            "client_id" to retry,
            "title" to title.value.trim(),
            "steps" to JSONArray(steps),
            "kind" to kind.value,
            "due_at" to togetherDate(due.value),
            "call_room" to callRoom,
            "template" to template.value,
            "topic_id" to topic
        )
        if (source != null) data.put("source_message_id", source.getInt("id"))
        if (conversion != null) data.put("source_revision", conversion.optInt("revision"))
        // With conversion id 7 the path is conversations/<target>/plans/7/convert, and without
        // conversion it is conversations/<target>/plans.
        val path = "conversations/$target/plans" + if (conversion == null) "" else "/${conversion.optInt("id")}/convert"
        TogetherQueue.add(model, path, "POST", data, expectedOwner = owner)
        // consumed is set before the draft is cleared, so the disposer does not save the fields
        // back.
        consumed.value = true
        model.app.drafts.save(draftKey, owner, "")
        model.notice(if (state.value.offline) "Saved on this phone · waiting to sync" else "Saved · sharing your outcome")
        dismiss()
    } catch (error: CancellationException) {
        throw error
    } catch (failure: Exception) {
        error.value = userMessage(failure)
    } finally {
        busy.value = false
    }
}

/*
 * Builds a plan edit from the form's title, due date and step rows and hands it to TogetherQueue
 * as a PATCH on the plan's conversation path, instead of calling the API here. The busy flag
 * covers the whole attempt and is cleared in finally. On success the dialog closes; any failure
 * other than cancellation leaves it open with a message.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun togetherEditSave(
    plan: JSONObject,
    rows: SnapshotStateList<JSONObject>,
    model: InboxModel,
    conversation: String,
    owner: Int,
    dismiss: () -> Unit,
    busy: MutableState<Boolean>,
    title: MutableState<String>,
    due: MutableState<String>,
    error: MutableState<String>
) {
    busy.value = true
    try {
        // A fresh random client_id is made on every call, and a missing revision is sent as 0 by
        // optInt.
        val body = json(
            "client_id" to UUID.randomUUID().toString(),
            "revision" to plan.optInt("revision"),
            "action" to "edit",
            "title" to title.value.trim(),
            "due_at" to togetherDate(due.value),
            // Each step is copied with its due date normalized, or null when it can't be read.
            "steps" to JSONArray(rows.map { row ->
                JSONObject(row.toString()).put("due_at", togetherDate(row.optString("due_at")) ?: JSONObject.NULL)
            })
        )
        TogetherQueue.add(model, "conversations/$conversation/plans/${plan.optInt("id")}", "PATCH", body, plan.optInt("id"), owner)
        dismiss()
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        error.value = userMessage(e)
    } finally { busy.value = false }
}

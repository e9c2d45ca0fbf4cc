/*
 * Creates a group tool from the create-form state. It posts the form fields to the conversation's
 * group-tools endpoint, reloads the tool list, then closes the form and clears the title, body,
 * options and date. The kind and accent are not reset, so they carry over to the next entry.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun submitGroupTool(
    model: InboxModel,
    conversation: String,
    kindState: MutableState<String>,
    titleState: MutableState<String>,
    bodyState: MutableState<String>,
    optionsState: MutableState<String>,
    whenAtState: MutableState<Instant?>,
    accentState: MutableState<String>,
    itemsState: MutableState<List<JSONObject>>,
    createState: MutableState<Boolean>,
) {
    // Options are sent only when kind is "poll", and accent only when kind is "branding";
    // otherwise both are null. For example, "Yes\n\n No " becomes ["Yes","No"]. ends_at is the
    // Instant's ISO-8601 text, or null when no time is set.
    model.api.call(
        "conversations/${conversation}/group-tools",
        "POST",
        json(
            "kind" to kindState.value,
            "title" to titleState.value,
            "body" to bodyState.value,
            // Poll options are entered one per line; blank lines are skipped.
            "options" to kindState.value.takeIf { it == "poll" }?.let { JSONArray(optionsState.value.lines().map { line -> line.trim() }.filter { line -> line.isNotEmpty() }) },
            "ends_at" to whenAtState.value?.toString(),
            "accent" to kindState.value.takeIf { it == "branding" }?.let { accentState.value },
        ),
    )
    // These lines run only if the POST did not throw, so a failed submit leaves the form filled
    // in.
    loadGroupTools(model, conversation, itemsState)
    createState.value = false
    titleState.value = ""
    bodyState.value = ""
    optionsState.value = ""
    whenAtState.value = null
}

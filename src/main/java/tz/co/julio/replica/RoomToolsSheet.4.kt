/*
 * Turns room actions into calls on RoomTools.change and provides two shared Compose pieces for
 * room screens. Each action helper builds a path from the item's "id" (optInt gives 0 when the key
 * is missing) and a JSON body, and sometimes an HTTP method. Some helpers then clear a
 * MutableState that holds the selected participant or question. RoomCard and RoomInput give room
 * sections the same card layout and send field.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal fun toggleTimer(tools: RoomTools, item: JSONObject) {
    // Only status "running" leads to "pause". Any other value, including a missing status that
    // optString reads as "", sends "resume".
    val pause = item.optString("status") == "running"
    tools.change(
        "timers/${item.optInt("id")}",
        json("action" to if (pause) "pause" else "resume"),
        "PATCH",
    )
}

/**
 * Uses the same "timers/<id>" PATCH path as toggleTimer, with the action "stop".
 */
internal fun stopTimer(tools: RoomTools, item: JSONObject) =
    tools.change("timers/${item.optInt("id")}", json("action" to "stop"), "PATCH")

internal fun startDiscussionTimer(tools: RoomTools, seconds: Int) {
    // No method is passed, so change uses its default. The label is always "Discussion", and
    // seconds is sent without a range check.
    tools.change("timers", json("label" to "Discussion", "duration_seconds" to seconds))
}

internal fun saveNotes(tools: RoomTools, notes: MutableState<String>) {
    // PUT sends the whole current notes text, not just the edits.
    tools.change("notes", json("notes" to notes.value), "PUT")
}

private fun pickFile(activity: MainActivity, upload: ManagedActivityResultLauncher<String, Uri?>) {
    activity.externalFlow { upload.launch("*/*") }
}

internal fun presentArtifact(tools: RoomTools, artifact: JSONObject) {
    tools.change("artifacts/present", json("artifact_id" to artifact.optInt("id")))
}

internal fun removeParticipant(
    tools: RoomTools,
    person: JSONObject,
    remove: MutableState<JSONObject?>,
) {
    // The path has no body and no method, so change uses its defaults.
    tools.change("participants/${person.optInt("id")}/remove")
    // The selection is cleared once change returns, whatever the request's result.
    remove.value = null
}

internal fun resolveQuestion(
    tools: RoomTools,
    item: JSONObject,
    answer: MutableState<String>,
    resolution: MutableState<JSONObject?>,
) {
    tools.change("questions/${item.optInt("id")}", json("resolution" to answer.value), "PATCH")
    resolution.value = null
}

@Composable
private fun answerButton(
    tools: RoomTools,
    item: JSONObject,
    answer: MutableState<String>,
    resolution: MutableState<JSONObject?>,
) {
    // Enabled only while the answer has non-whitespace text, so a blank resolution can't be sent.
    TextButton(
        onClick = { resolveQuestion(tools, item, answer, resolution) },
        enabled = answer.value.isNotBlank(),
    ) {
        Text("Answer")
    }
}

@Composable
internal fun RoomCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

@Composable
internal fun RoomInput(
    value: String,
    change: (String) -> Unit,
    label: String,
    busy: Boolean,
    send: () -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = change,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(copyText(label)) },
        trailingIcon = {
            IconButton(onClick = send, enabled = value.isNotBlank() && !busy) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
            }
        },
    )
}

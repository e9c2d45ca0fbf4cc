/*
 * Wraps each room action in a small function that builds a path and a JSON body and passes them to
 * RoomTools.change, adding "PATCH" where an existing decision or action is updated. Text input,
 * the chosen tab, the assignee and the picked items live in MutableState holders, which this code
 * reads and writes through tiny getters and setters. The send functions clear the input after
 * calling change. The timer card reads a shared tick state that setTick advances, so it recomposes
 * and recomputes its countdown whenever the tick changes.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
private fun tabButtons(tabs: List<String>, tools: RoomTools, tab: MutableState<String>) {
    for (title in tabs) {
        // Picking the Artifact tab also calls tools.library(), after the tab state has been set.
        Tab(selected = tabOf(tab) == title, onClick = {
            setTab(tab, title)
            if (title == "Artifact") tools.library()
        }, text = { Text(copyText(title)) })
    }
}

internal fun toggleHand(tools: RoomTools, raised: Boolean) {
    // The body carries the opposite of the current flag, so raised=true sends false.
    tools.change("hand", json("raised" to !raised))
}

internal fun sendSignal(tools: RoomTools, value: String) {
    tools.change("signals", json("signal" to value))
}

internal fun admit(tools: RoomTools, person: JSONObject) {
    // The person's id goes into the path and no body is sent; optInt gives 0 when "id" is missing.
    tools.change("participants/" + person.optInt("id") + "/admit")
}

private fun markRemove(person: JSONObject, remove: MutableState<JSONObject>) {
    setRemove(remove, person)
}

private fun sendMessage(tools: RoomTools, input: MutableState<String>) {
    tools.change("messages", json("body" to inputOf(input)))
    // The input is cleared straight after change is called, without checking any result.
    setInput(input, "")
}

internal fun confirmDecision(tools: RoomTools, item: JSONObject) {
    tools.change("decisions/" + item.optInt("id"), json("status" to "confirmed"), "PATCH")
}

internal fun rejectDecision(tools: RoomTools, item: JSONObject) {
    tools.change("decisions/" + item.optInt("id"), json("status" to "rejected"), "PATCH")
}

private fun addDecision(tools: RoomTools, input: MutableState<String>) {
    tools.change("decisions", json("statement" to inputOf(input)))
    setInput(input, "")
}

internal fun toggleAction(tools: RoomTools, item: JSONObject) {
    // No body is sent, only the action's id in the path together with PATCH.
    tools.change("actions/" + item.optInt("id"), method = "PATCH")
}

private fun assigneeOf(assignee: MutableState<JSONObject?>): JSONObject? = assignee.value

private fun setAssignee(assignee: MutableState<JSONObject?>, person: JSONObject?) {
    assignee.value = person
}

// Picking the current assignee again clears the selection.
private fun toggleAssignee(person: JSONObject, assignee: MutableState<JSONObject?>) {
    val current = assigneeOf(assignee)
    // Ids are compared with optInt, so two people who both lack "id" count as the same person, and
    // the second pick clears the selection.
    setAssignee(assignee, if (current != null && current.optInt("id") == person.optInt("id")) null else person)
}

private fun addAction(tools: RoomTools, input: MutableState<String>, assignee: MutableState<JSONObject?>) {
    tools.change(
        "actions",
        json("title" to inputOf(input), "assigned_participant_id" to assigneeOf(assignee)?.optInt("id")),
    )
    setInput(input, "")
}

private fun pickResolution(item: JSONObject, resolution: MutableState<JSONObject>) {
    setResolution(resolution, item)
}

private fun askQuestion(tools: RoomTools, input: MutableState<String>) {
    tools.change("questions", json("question" to inputOf(input)))
    setInput(input, "")
}

private fun tickOf(tick: MutableLongState): Long = tick.longValue

internal fun setTick(tick: MutableLongState, value: Long) {
    tick.longValue = value
}

@Composable
internal fun ColumnScope.timerCard(item: JSONObject, tools: RoomTools, tick: MutableLongState) {
    // A running timer counts down to the server's end time; otherwise the stored remainder is shown.
    val remaining = if (item.optString("status") == "running") {
        runCatching {
            // If ends_at is 100 s after the tick, this gives 100. A parse failure falls back to 0,
            // and an end time in the past is clamped to 0 so it never goes negative.
            ServerTime.instant(item.getString("ends_at")).epochSecond - tickOf(tick)
        }.getOrDefault(0L).coerceAtLeast(0L)
    } else {
        item.optLong("remaining_seconds")
    }
    Text(item.optString("label"))
    Text(
        "${remaining / 60}:" + (remaining % 60).toString().padStart(2, '0'),
        style = MaterialTheme.typography.headlineSmall,
    )
    // The controls appear only for users who pass the "manage" check, and only while the timer is
    // running or paused.
    if (tools.can("manage") && listOf("running", "paused").contains(item.optString("status"))) {
        Row {
            TextButton({ toggleTimer(tools, item) }) {
                Text(if (item.optString("status") == "running") "Pause" else "Resume")
            }
            TextButton({ stopTimer(tools, item) }) { Text("End") }
        }
    }
}

private fun tabOf(tab: MutableState<String>): String = tab.value

private fun setTab(tab: MutableState<String>, title: String) { tab.value = title }

private fun inputOf(input: MutableState<String>): String = input.value

private fun setInput(input: MutableState<String>, value: String) { input.value = value }

private fun setRemove(remove: MutableState<JSONObject>, person: JSONObject) { remove.value = person }

private fun setResolution(resolution: MutableState<JSONObject>, item: JSONObject) { resolution.value = item }

/*
 * Shows a conversation's group tools in a bottom sheet. Any member can vote on polls, and owners
 * or admins can also close, delete and create tools and load counts-only insights. Every network
 * request runs through runSheet, which allows one request at a time, shows a progress bar and
 * turns a failure into the sheet's error text. Each change ends by calling refresh, which replaces
 * the whole list. The list also reloads when the model's groupToolsRevision or the conversation
 * changes. An event time is chosen in two dialogs, a date and then a time, and the two are joined
 * into one Instant held in event.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.concurrent.CancellationException

/**
 * Sheet for one conversation id. startWithPoll only sets whether the editor starts open; the
 * chosen kind starts as "poll" either way. dismiss is handed to the sheet as its dismiss request.
 */
@Suppress("FunctionName")
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun GroupToolsSheet(
    model: InboxModel,
    conversation: String,
    startWithPoll: Boolean = false,
    dismiss: () -> Unit,
) {
    // Reading the model state lifecycle-aware makes the role, the extras flags and the
    // conversation lookup recompose whenever the model publishes new state.
    val state by model.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Holds the tool objects from the last successful refresh. The list is replaced as a whole,
    // never edited in place.
    val items = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val insights = remember { mutableStateOf<JSONObject?>(null) }
    // True while a runSheet request is in flight. It blocks new requests and disables the refresh
    // and Publish buttons.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Starts as "poll" even when the poll extra is off. In that case Publish stays disabled until
    // a chip from the offered kinds is chosen.
    val kind = remember { mutableStateOf("poll") }
    val title = remember { mutableStateOf("") }
    val content = remember { mutableStateOf("") }
    val options = remember { mutableStateOf("") }
    // Sent in settings for every kind, not only branding, so it keeps its last pick across kinds.
    val accent = remember { mutableStateOf("jade") }
    // remember takes startWithPoll only on first composition, so a later change to that argument
    // does not reopen the editor.
    val showCreate = remember { mutableStateOf(startWithPoll) }
    val showDate = remember { mutableStateOf(false) }
    val showTime = remember { mutableStateOf(false) }
    // Carries the day picked in the date dialog over to the time dialog, which adds the hour and
    // minute.
    val pendingDate = remember { mutableStateOf<LocalDate?>(null) }
    // The chosen moment for a poll close or an event, or null when none is picked yet.
    val event = remember { mutableStateOf<Instant?>(null) }
    // Null when the id is missing from the list. Then the role is null unless this thread is open,
    // and management stays hidden.
    val currentConversation = state.conversations.firstOrNull { it.optString("id") == conversation }
    // The open thread carries the live membership; otherwise fall back to the conversation list entry.
    val role = if (state.active == conversation) state.thread?.optJSONObject("membership")?.optString("role") else currentConversation?.optString("role")
    // Only these two role strings unlock management. Any other role, or a null role, gives a
    // read-only sheet with voting only.
    val canManage = role == "owner" || role == "admin"
    // Read here so the LaunchedEffect below restarts whenever the model bumps this revision.
    val reload = model.groupToolsRevision
    val extras = state.extras

    // Loads the tool list. If the response is not a JSONObject, the cast throws and runSheet shows
    // the error. A response without an items array empties the list.
    suspend fun refresh() {
        val value = model.api.call("conversations/$conversation/group-tools") as JSONObject
        items.value = value.optJSONArray("items")?.objects() ?: emptyList()
    }

    // Runs one request at a time and shows its failure as the sheet error.
    fun runSheet(block: suspend () -> Unit) {
        // A tap while another request runs is dropped, not queued.
        if (busy.value) { return }
        // The request runs in the composable's own scope, not in a LaunchedEffect's scope, so it
        // goes on after the effect restarts and ends only when the sheet leaves composition.
        scope.launch {
            busy.value = true
            try {
                block()
                error.value = null
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // The error stays on screen until a later request succeeds and clears it.
                error.value = userMessage(failure)
            } finally {
                busy.value = false
            }
        }
    }

    // Fetches on first show and again for each new revision or conversation.
    LaunchedEffect(reload, conversation) { runSheet { refresh() } }
    // skipPartiallyExpanded makes the sheet open at full height with no half-open stop.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    StableBottomSheet(
        onDismissRequest = dismiss,
        sheetState = sheet,
    ) {
        // Capped at 90% of the height. imePadding keeps the editor fields above the keyboard.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.9f).imePadding().navigationBarsPadding(),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(copyText("Group space"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    // Manual reload. It uses the same busy guard as every other request.
                    IconButton(onClick = { runSheet { refresh() } }, enabled = !busy.value) {
                        Icon(PhIcons.Default.refresh, null)
                    }
                }
            }
            if (busy.value) {
                item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            }
            // Placed above the content, so a failed action shows its message at the top of the
            // list.
            error.value?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error) } }

            // Insights need both a management role and the "group-insights" extra.
            if (canManage && extraOn(extras, "group-insights")) {
                item {
                    OutlinedButton(
                        onClick = {
                            runSheet {
                                // The result replaces any earlier card and stays until it is
                                // loaded again or the sheet leaves composition.
                                insights.value = model.api.call("conversations/$conversation/group-insights") as JSONObject
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(copyText("Counts-only insights")) }
                }
            }
            insights.value?.let { value ->
                item {
                    ElevatedCard {
                        Column(
                            Modifier.fillMaxWidth().padding(18.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // optInt gives 0 for a missing count, so an empty response shows "0
                            // members · 0 messages this week".
                            Text("${value.optInt("active_members")} members · ${value.optInt("messages_7_days")} messages this week", fontWeight = FontWeight.SemiBold)
                            value.optJSONArray("days")?.objects()?.forEach { day ->
                                Text("${day.optString("day")}  ·  ${day.optInt("total")}", style = MaterialTheme.typography.bodySmall)
                            }
                            Text(copyText("Totals only. No individual read or activity tracking."), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            // Hidden while a request runs, so the first load shows only the progress bar.
            if (items.value.isEmpty() && !busy.value) {
                item { Text(copyText("No group tools yet.")) }
            }
            // Rows are keyed by tool id, so each row keeps its place and state when refresh swaps
            // in a new list.
            items(items.value, key = { it.optInt("id") }) { service ->
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val type = service.optString("type")
                    OrnateCard(
                        title = copyText(if (type.isEmpty()) "tool" else type.replaceFirstChar(Char::uppercase)),
                        symbol = when (type) {
                            "poll" -> PhIcons.Default.poll
                            "event" -> PhIcons.Default.event
                            "topic" -> PhIcons.Default.topic
                            else -> PhIcons.Default.brandingWatermark
                        },
                        accent = MaterialTheme.colorScheme.tertiary,
                    ) {
                        Text(service.optString("title"), style = MaterialTheme.typography.titleMedium)
                        service.optString("body").takeIf(String::isNotBlank)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        // Closed tools keep their vote buttons. Only the Close action depends on
                        // status.
                        if (service.optString("status") == "closed") {
                            Text("Closed", color = MaterialTheme.colorScheme.tertiary)
                        }
                        // Polls never show this time, even when they carry one. Other types show
                        // it only when it is a positive epoch-millisecond value.
                        if (type != "poll") service.optLong("event_at_ms").takeIf { it > 0 }?.let { timestamp ->
                            Text(formatResetTimestamp(timestamp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.tertiary)
                        }
                        val optionValues = service.optJSONArray("options")?.objects()
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            if (type == "poll") {
                                // Each button sends its position in the options array, so the
                                // first option votes with index 0. The label adds the current vote
                                // count.
                                optionValues?.forEachIndexed { offset, option ->
                                    OutlinedButton(onClick = {
                                        runSheet {
                                            // The refresh after the vote makes the new counts
                                            // appear; no count is changed on the device.
                                            model.api.call("conversations/$conversation/group-tools/${service.optInt("id")}/vote", "option_index" to offset)
                                            refresh()
                                        }
                                    }) { Text("${option.optString("text")} · ${option.optInt("votes")}") }
                                }
                            }
                            Spacer(Modifier.weight(1f))
                            if (canManage) {
                                // Close appears only for tools with status "active" and sends a
                                // PATCH that sets the status to closed.
                                if (service.optString("status") == "active") {
                                    OutlinedButton(onClick = {
                                        runSheet {
                                            model.api.call(
                                                "conversations/$conversation/group-tools/${service.optInt("id")}",
                                                method = "PATCH",
                                                "status" to "closed",
                                            )
                                            refresh()
                                        }
                                    }) { Text(copyText("Close")) }
                                }
                                // Delete is shown for any status and runs at once, with no
                                // confirmation step.
                                IconButton(onClick = {
                                    runSheet {
                                        model.api.call("conversations/$conversation/group-tools/${service.optInt("id")}", method = "DELETE")
                                        refresh()
                                    }
                                }) { Icon(PhIcons.Default.delete, null, tint = MaterialTheme.colorScheme.error) }
                            }
                        }
                    }
                }
            }
            if (canManage) {
                item {
                    // Toggles the editor. The typed fields stay in state while it is hidden.
                    TextButton(onClick = { showCreate.value = !showCreate.value }) {
                        Icon(PhIcons.Default.add, null)
                        Text(copyText(if (showCreate.value) "Close editor" else "New group tool"))
                    }
                }
                if (showCreate.value) {
                    // Only the kinds whose extra is on are offered, in the order topic, poll,
                    // event, branding. Publish checks the same list.
                    val enabled = listOf("topic" to "group-topics", "poll" to "group-polls", "event" to "group-events", "branding" to "group-branding")
                        .filter { extraOn(extras, it.second) }
                    item {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            enabled.forEach { (value, _) ->
                                FilterChip(
                                    selected = kind.value == value,
                                    onClick = { kind.value = value },
                                    label = { Text(value.replaceFirstChar(Char::uppercase)) },
                                )
                            }
                        }
                    }
                    item {
                        OutlinedTextField(
                            title.value,
                            { title.value = it.take(100) },
                            label = { Text("Title") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // Branding has no details field, but any details typed under another kind are
                    // still sent as body.
                    if (kind.value != "branding") {
                        item {
                            OutlinedTextField(
                                content.value,
                                { content.value = it.take(2_000) },
                                label = { Text("Details") },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                    // Each line becomes one option. The 800-character cap covers all lines
                    // together.
                    if (kind.value == "poll") {
                        item {
                            OutlinedTextField(
                                options.value,
                                { options.value = it.take(800) },
                                label = { Text("Options, one per line") },
                                modifier = Modifier.fillMaxWidth(),
                                minLines = 2,
                            )
                        }
                    }
                    if (kind.value == "poll" || kind.value == "event") {
                        item {
                            OutlinedButton(onClick = { showDate.value = true }) {
                                Icon(PhIcons.Default.schedule, null)
                                // Shows the chosen moment as a local date-time once it is set.
                                // Otherwise the placeholder says the time is optional for polls
                                // and needed for events.
                                Text(event.value?.atZone(ZoneId.systemDefault())?.toLocalDateTime()?.toString() ?: if (kind.value == "poll") "Optional closing time" else "Event time")
                            }
                        }
                    }
                    if (kind.value == "branding") {
                        item {
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // The five accent names are sent as they are under
                                // settings.accent.
                                listOf("jade", "sky", "plum", "gold", "rose").forEach { color ->
                                    FilterChip(
                                        selected = accent.value == color,
                                        onClick = { accent.value = color },
                                        label = { Text(color.replaceFirstChar(Char::uppercase)) },
                                    )
                                }
                            }
                        }
                    }
                    item {
                        // Publish needs an idle sheet, a non-blank title and an offered kind. An
                        // event also needs a chosen time, so an event with no time keeps the
                        // button disabled.
                        Button(
                            onClick = {
                                runSheet {
                                    // Lines are trimmed and blank ones dropped, so "Yes", an empty
                                    // line and " No " give ["Yes", "No"]. Kinds other than poll
                                    // send no options.
                                    val optionList = if (kind.value == "poll") options.value.lines().map(String::trim).filter(String::isNotEmpty) else emptyList()
                                    // An empty details field and an empty option list go out as
                                    // null values, not as empty strings or empty lists.
                                    model.api.call(
                                        "conversations/$conversation/group-tools",
                                        "type" to kind.value,
                                        "title" to title.value.trim(),
                                        "body" to content.value.trim().ifEmpty { null },
                                        "options" to optionList.ifEmpty { null },
                                        "event_at_ms" to event.value?.toEpochMilli(),
                                        "settings" to JSONObject().put("accent", accent.value),
                                    )
                                    // The fields are cleared only after a successful call. On
                                    // failure runSheet keeps the input for a retry. Kind and
                                    // accent keep their values.
                                    title.value = ""
                                    content.value = ""
                                    options.value = ""
                                    event.value = null
                                    showCreate.value = false
                                    refresh()
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value && title.value.isNotBlank() && enabled.any { it.first == kind.value } && (kind.value != "event" || event.value != null),
                        ) { Text(copyText("Publish")) }
                    }
                }
            }
        }
    }

    if (showDate.value) {
        // The picker state is created inside the if, so each opening of the dialog starts with no
        // day selected.
        val datePicker = rememberDatePickerState()
        // Material3 reports the selected day as midnight UTC. Reading it in UTC gives the day the
        // user tapped whatever the device zone is. Confirm is enabled only once a day is picked,
        // which makes the !! safe.
        DatePickerDialog(
            onDismissRequest = { showDate.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDate.value = Instant.ofEpochMilli(datePicker.selectedDateMillis!!).atZone(ZoneOffset.UTC).toLocalDate()
                        showDate.value = false
                        showTime.value = true
                    },
                    enabled = datePicker.selectedDateMillis != null,
                ) { Text(copyText("Choose")) }
            },
            dismissButton = { TextButton(onClick = { showDate.value = false }) { Text(copyText("Cancel")) } },
        ) { DatePicker(datePicker) }
    }
    if (showTime.value) {
        // The time starts at 12:00 on a 24-hour clock each time the dialog opens.
        val timePicker = rememberTimePickerState(initialHour = 12, initialMinute = 0, is24Hour = true)
        // Confirm joins the saved day with the chosen hour and minute in the device zone, so
        // picking a day and 14:30 gives 14:30 local time. pendingDate is always set before this
        // dialog opens. Cancel leaves any earlier event time unchanged.
        AlertDialog(
            onDismissRequest = { showTime.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        event.value = pendingDate.value!!.atTime(timePicker.hour, timePicker.minute).atZone(ZoneId.systemDefault()).toInstant()
                        showTime.value = false
                    },
                ) { Text(copyText("Set time")) }
            },
            dismissButton = { TextButton(onClick = { showTime.value = false }) { Text(copyText("Cancel")) } },
            title = { Text(copyText("Choose time")) },
            text = { TimeInput(timePicker) },
        )
    }
}

/*
 * Lets the user pick a send time for a draft and submits it through the model's scheduleMessage.
 * The chosen instant lives in whenAt: the quick chips and a date dialog followed by a time dialog
 * are the only code that sets it, and both validation and submission read it. The date dialog
 * stores a local day in day and then opens the time dialog, which combines that day with the
 * picked hour and minute in the system zone. Checks run before any network call, and busy disables
 * the controls while a request is in flight.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.material3.TimePicker
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.launch

@Composable
fun ScheduleMessageDialog(
    model: InboxModel,
    conversation: String,
    body: String,
    onDone: () -> Unit,
    dismiss: () -> Unit
) {
    // The user id and token are read once, on first composition, so later session changes do not
    // reach this dialog.
    val owner = remember { model.app.session.userId }
    val token = remember { model.app.session.token }
    val zone = remember { ZoneId.systemDefault() }
    // Every later check and the submitted sendAt read this state, so it must hold a valid target
    // before Schedule is pressed.
    val whenAt =
        remember { mutableStateOf(MessageSchedulePolicy.soon(Instant.now())) }
    val dateOpen = remember { mutableStateOf(false) }
    val timeOpen = remember { mutableStateOf(false) }
    // This value is only read by the time dialog, which can be opened only from the date dialog's
    // Next button, and that button overwrites it first.
    val day = remember { mutableStateOf(whenAt.value.atZone(zone).toLocalDate()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // A new idempotency token whenever the target time or the message changes
    val clientId = remember(whenAt.value, conversation, body) { UUID.randomUUID().toString() }
    // The XXX pattern prints the zone offset, or Z when the offset is zero, so the label shows
    // which offset the displayed time is in.
    val label =
        whenAt.value.atZone(zone).format(DateTimeFormatter.ofPattern("EEE, dd MMM · HH:mm XXX"))
    ComposerToolFrame(
        title = "Schedule message",
        subtitle = "Choose a time that works for you.",
        icon = PhIcons.Default.Schedule,
        busy = busy.value,
        onDismiss = dismiss,
        actions = {
            Button(
                onClick = {
                    val clean = body.trim()
                    when {
                        // The checks run in order against the trimmed body, so a message of only
                        // whitespace counts as empty and the length limit ignores outer spaces.
                        clean.isEmpty() -> error.value = "Write a message first."
                        clean.length > 8000 -> error.value =
                            "Keep your message within 8000 characters."
                        // The time is checked again at press time because a choice that was valid
                        // earlier may have slipped under the one-minute minimum while the dialog
                        // stayed open.
                        !MessageSchedulePolicy.isSchedulable(whenAt.value) -> error.value =
                            "Choose at least one minute and less than 30 days ahead."

                        else -> scope.launch {
                            // The same clientId is sent on a retry after a failure as long as the
                            // time, conversation and body are unchanged.
                            busy.value = true
                            error.value = null
                            runCatching {
                                model.scheduleMessage(
                                    userId = owner,
                                    token = token,
                                    clientToken = clientId,
                                    conversationId = conversation,
                                    bodyMd = clean,
                                    sendAt = whenAt.value
                                )
                            }
                                .onSuccess {
                                    // onDone runs before dismiss, so the caller is told about
                                    // success before the dialog closes.
                                    onDone()
                                    dismiss()
                                }
                                .onFailure { error.value = it.message ?: "Scheduling is unavailable." }
                            // This runs after either outcome because runCatching returns instead
                            // of throwing, which re-enables the controls after a failure.
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value
            ) { Text("Schedule") }
        }
    ) {
        DraftPreview("Message preview", body, "Write a message first.")
        ElevatedCard(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(label, style = MaterialTheme.typography.titleMedium)
                Text(
                    zone.id,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair holds an offset in minutes and its chip label. A tap recomputes the time
            // from the current instant, not from the existing choice.
            items(listOf(5L to "In 5 minutes", 30L to "In 30 minutes", 60L to "In 1 hour")) {
                AssistChip(
                    onClick = {
                        whenAt.value = MessageSchedulePolicy.soon(Instant.now(), it.first)
                        error.value = null
                    },
                    enabled = !busy.value,
                    label = { Text(it.second) })
            }
        }
        OutlinedButton(
            onClick = { dateOpen.value = true },
            Modifier.fillMaxWidth(),
            enabled = !busy.value
        ) {
            Icon(PhIcons.Default.Calendar, null)
            Spacer(Modifier.width(8.dp))
            Text("Change date and time")
        }
        Text(
            copyText("Today or any time up to 30 days ahead. Membership and Sparks access are checked again before sending."),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // This warning uses the raw length and shows while typing, whereas the Schedule check uses
        // the trimmed length.
        if (body.length > 8000) Text(
            copyText("Keep your message within 8000 characters."),
            color = MaterialTheme.colorScheme.error
        )
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }

    if (dateOpen.value) {
        val today = LocalDate.now(zone)
        // DatePicker works in UTC midnight millis, so the local date in the user's zone is placed
        // at UTC start of day to show the same calendar day.
        val picker = rememberDatePickerState(
            initialSelectedDateMillis = whenAt.value.atZone(zone).toLocalDate()
                .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            selectableDates = object : SelectableDates {
                // The millis are read back in UTC for the same reason, which keeps the calendar
                // day from shifting by the zone offset.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                    val date =
                        Instant.ofEpochMilli(utcTimeMillis).atZone(ZoneOffset.UTC).toLocalDate()
                    // Both ends are inclusive, so 31 days can be chosen, counting from today in
                    // the user's zone. A time on the last day can still fail the later schedulable
                    // check.
                    return !date.isBefore(today) && !date.isAfter(today.plusDays(30))
                }
            })
        DatePickerDialog(onDismissRequest = { dateOpen.value = false }, confirmButton = {
            TextButton(onClick = {
                picker.selectedDateMillis?.let {
                    // The selected date is stored but whenAt is not changed yet, and the action is
                    // skipped while nothing is selected.
                    day.value =
                        Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                    dateOpen.value = false
                    // Closing the date dialog and opening the time dialog in the same click makes
                    // date then time one flow.
                    timeOpen.value = true
                }
            }, enabled = picker.selectedDateMillis != null) { Text("Next") }
        }, dismissButton = {
            TextButton(onClick = { dateOpen.value = false }) { Text("Cancel") }
        }) { DatePicker(picker) }
    }

    if (timeOpen.value) {
        val zoned = whenAt.value.atZone(zone)
        // The picker starts from the current choice's hour and minute and uses the 12-hour mode.
        // Its state is remembered only while this block stays composed, so each opening starts
        // fresh.
        val picker = rememberTimePickerState(zoned.hour, zoned.minute, false)
        // The error is local to this dialog, so reopening it clears any old message.
        val timeError = remember { mutableStateOf<String?>(null) }
        AlertDialog(onDismissRequest = { timeOpen.value = false }, confirmButton = {
            TextButton(onClick = {
                // A local time skipped by a clock change has no instant, rather than a shifted one.
                val next = MessageSchedulePolicy.local(day.value, picker.hour, picker.minute, zone)
                if (next != null && MessageSchedulePolicy.isSchedulable(next)) {
                    // whenAt changes only when the combined time exists and passes the policy
                    // check. Cancel leaves the earlier choice in place.
                    whenAt.value = next
                    timeError.value = null
                    error.value = null
                    timeOpen.value = false
                } else timeError.value = if (next == null) "That time does not exist because the clocks change. Choose another time."
                    else "Choose a time at least one minute from now."
            }) { Text("Done") }
        }, dismissButton = {
            TextButton(onClick = { timeOpen.value = false }) { Text("Cancel") }
        }, title = {
            Text("Choose time")
        }, text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                TimePicker(picker)
                Text(
                    zone.id,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Errors from the time dialog appear here, beneath the picker, while the dialog
                // stays open so the user can pick again.
                timeError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        })
    }
}

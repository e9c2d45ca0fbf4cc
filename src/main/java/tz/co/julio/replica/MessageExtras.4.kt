/*
 * Builds the parts of a dialog that schedules a message for later: a time-entry column, a step
 * that turns the picked day and time into an instant, and the Schedule and Cancel buttons that
 * send it. Dialog state lives in MutableState holders, read and written through the private
 * extension properties below. submitTime checks the picked time and stores it in whenAt, and
 * ScheduleButtons checks whenAt again at click time before sending it. After the send returns, the
 * dialog's state is changed only if the session still matches the owner and token the dialog
 * captured.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// True while the signed-in user, session token and client lock still match what the dialog was opened with.
private fun InboxModel.isSessionCurrent(owner: Int, token: String?): Boolean =
    app.session.userId == owner && app.session.token == token && !app.session.clientLocked

/**
 * Each of these extensions reads and writes the holder's value directly, so code names a holder by
 * its role.
 */
private var MutableState<Instant>.whenAt: Instant
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.timeOpen: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.dateOpen: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<LocalDate>.day: LocalDate
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.busy: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.error: String?
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.timeError: String?
    get() = value
    set(value) { this.value = value }

@Composable
private fun ColumnScope.ScheduleButtons(
    body: String,
    scope: CoroutineScope,
    model: InboxModel,
    conversation: String,
    clientId: String,
    onDone: () -> Unit,
    dismiss: () -> Unit,
    busy: MutableState<Boolean>,
    owner: Int,
    token: String?,
    whenAt: MutableState<Instant>,
    error: MutableState<String?>
) {
    // Enabled only when not busy, the session is current and the body is non-blank and at most
    // 8,000 characters. The time is checked against the current clock again here, because a time
    // that was valid when picked can lapse while the dialog stays open.
    Button(
        onClick = {
            val problem = MessageSchedulePolicy.error(whenAt.whenAt, Instant.now())
            if (problem != null) error.error = problem
            else {
                // Setting busy disables both buttons until the send finishes, which blocks double
                // submission.
                busy.busy = true
                error.error = null
                scope.launch {
            runCatching {
                // scheduledAt is sent as whole epoch seconds, so any sub-second part of whenAt is
                // dropped.
                val ok = model.sendScheduledMessage(
                    conversation = conversation,
                    message = body,
                    clientId = clientId,
                    scheduledAt = whenAt.whenAt.epochSecond,
                    expectedToken = token,
                    expectedOwner = owner
                )
                // If the user, token or lock changed during the call, the dialog's state is left
                // untouched.
                if (!model.isSessionCurrent(owner, token)) return@launch
                // A null result or any status other than "scheduled" shows the generic schedule
                // error.
                if (ok?.status == "scheduled") {
                    model.announce(model.strings.scheduled)
                    onDone()
                } else error.error = model.strings.scheduleError
            }.onFailure {
                // The exception's message is appended to the generic error.
                if (model.isSessionCurrent(owner, token)) {
                    error.error = "${model.strings.scheduleError} ${it.message}"
                }
            }
            // Reached after both the success path and the failure path, but not after the early
            // return above.
            if (model.isSessionCurrent(owner, token)) busy.busy = false
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.busy && model.isSessionCurrent(owner, token) && body.isNotBlank() && body.length <= 8_000
    ) { Text("Schedule") }
    // Disabled while busy, so the dialog cannot be dismissed during a send.
    OutlinedButton(dismiss, Modifier.fillMaxWidth(), enabled = !busy.busy) {
        Text("Cancel")
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimeFields(
    zone: ZoneId,
    picker: TimePickerState,
    day: MutableState<LocalDate>,
    timeError: MutableState<String?>
) {
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Shows the chosen day and the zone id, so the user knows which zone the entered time is
        // read in.
        Text("${day.day} · ${zone.id}")
        TimeInput(picker)
        timeError.timeError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

// Applies the picked time to the chosen day; a local time skipped by a clock change has no instant.
@OptIn(ExperimentalMaterial3Api::class)
private fun submitTime(
    picker: TimePickerState,
    zone: ZoneId,
    day: MutableState<LocalDate>,
    timeError: MutableState<String?>,
    whenAt: MutableState<Instant>,
    error: MutableState<String?>,
    timeOpen: MutableState<Boolean>
) {
    val candidate = MessageSchedulePolicy.local(day.day, picker.hour, picker.minute, zone)
    val problem = if (candidate == null) "That time does not exist because the clocks change. Choose another time."
        else MessageSchedulePolicy.error(candidate, Instant.now())
    if (problem != null) timeError.timeError = problem
    else {
        // candidate is non-null here, because a null candidate always sets problem.
        whenAt.whenAt = candidate!!
        error.error = null
        // The time input closes only when the time is accepted. On error it stays open and shows
        // timeError.
        timeOpen.timeOpen = false
    }
}

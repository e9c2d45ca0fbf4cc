/*
 * Saves reminder settings with a PUT to together/reminders and closes the dialog on success. Any
 * failure other than cancellation shows a message instead, and busy stays true for the whole
 * attempt.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.ZoneId
import java.util.concurrent.CancellationException

internal suspend fun togetherReminderSave(
    model: InboxModel,
    dismiss: () -> Unit,
    busy: MutableState<Boolean>,
    enabled: MutableState<Boolean>,
    start: MutableIntState,
    end: MutableIntState,
    error: MutableState<String>
) {
    busy.value = true
    try {
        // The timezone is the device default, read at save time, and is sent beside the quiet-hour
        // values as plain ints.
        model.api.call("together/reminders", "PUT", json(
            "enabled" to enabled.value,
            "timezone" to ZoneId.systemDefault().id,
            "quiet_start" to start.intValue,
            "quiet_end" to end.intValue
        ))
        dismiss()
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        error.value = userMessage(e)
    } finally { busy.value = false }
}

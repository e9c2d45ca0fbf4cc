/*
 * Suspend helpers that change the SMS block list on the IO dispatcher and report back through
 * callbacks, plus the list rows for blocked and selectable senders. Both helpers close their
 * dialog only after the store call returns without error.
 */
package tz.co.julio.replica

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Blocks or unblocks the sender; the dialog closes only once the change is saved.
internal suspend fun confirmSmsBlockAction(
    model: InboxModel,
    dismiss: () -> Unit,
    number: String,
    blocked: Boolean,
    setError: (String?) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    try {
        // Sets the opposite of the current state, so true unblocks and false blocks.
        withContext(Dispatchers.IO) { model.app.smsBlocks.setBlocked(number, !blocked) }
        dismiss()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        setError(userMessage(error))
    } finally {
        // Busy is cleared on success, failure and cancellation alike.
        setBusy(false)
    }
}

internal fun loadSmsBlockedContacts(model: InboxModel): List<SmsBlockedContact> = model.app.smsBlocks.contacts()

/**
 * Unlike the block toggle, this takes no busy callback; close runs only after the entry is
 * removed, and a failure leaves the dialog open with the error.
 */
internal suspend fun unblockSmsContact(model: InboxModel, contact: SmsBlockedContact, close: () -> Unit, setError: (String?) -> Unit) {
    try {
        withContext(Dispatchers.IO) { model.app.smsBlocks.remove(contact) }
        close()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        setError(userMessage(error))
    }
}

// An entry that can't be read is still listed, so it can be removed.
@Composable
internal fun SmsBlockedContactItem(row: SmsBlockedContact, onSelect: () -> Unit) {
    ListItem(headlineContent = { Text(row.number ?: copyText("Unreadable saved sender")) }, modifier = Modifier.clickable(onClick = onSelect))
}

@Composable
internal fun SmsSenderOption(choice: String, onSelect: () -> Unit) {
    ListItem(headlineContent = { Text(choice) }, modifier = Modifier.clickable(onClick = onSelect))
}

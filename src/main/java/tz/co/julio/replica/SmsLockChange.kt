package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// A lock command may finish after the user has logged out, so the owning
// account is checked both before the change and before local state is updated.
internal suspend fun confirmLockChange(
    model: InboxModel,
    owner: Int,
    close: () -> Unit,
    locked: Boolean,
    privacy: SmsPrivacy,
    number: String,
    phrase: MutableState<String>,
    confirm: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val changed = withContext(Dispatchers.Default) {
            // Returning false here shows the rejection message instead of running the command.
            if (model.app.session.userId != owner || model.app.session.token == null) return@withContext false
            if (locked) privacy.removeLock(number, phrase.value) else {
                privacy.setLock(number, phrase.value)
                true
            }
        }
        // If the account changed while the command ran, fields are left untouched and no error is
        // shown; busy is still reset below.
        if (model.app.session.userId != owner) return
        if (changed) {
            phrase.value = ""
            confirm.value = ""
            close()
        } else error.value = "Phrase not accepted. Try again later if you have made several attempts."
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so it is not reported as a failed lock change.
        throw cause
    } catch (e: Exception) {
        error.value = "Could not change the lock. Try again."
    } finally {
        busy.value = false
    }
}

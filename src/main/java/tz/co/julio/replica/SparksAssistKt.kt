/*
 * Wraps each piece of Compose state in a small read/write helper, then uses those helpers in three
 * flows: close, load and enable. load launches a coroutine that fetches the sparks/assist and
 * sparks endpoints into health and access, and sets checked only after both succeed. enable posts
 * a preference that turns the sparks-assist feature on, then fetches sparks/expression for
 * model.installExtras, but only while current still holds. Failures other than cancellation pass
 * through assistError into the shared error state, and close cancels any Job held in job before
 * calling dismiss.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each helper only reads or assigns value on its state. Writes to a MutableState trigger
 * recomposition of any composable reading it.
 */
private fun readState(state: State<InboxState>): InboxState = state.value
private fun readOperation(operation: State<String>): String = operation.value
private fun writeOperation(operation: MutableState<String>, value: String) {
    operation.value = value
}
private fun readVariable(variable: State<String>): String = variable.value
private fun writeVariable(variable: MutableState<String>, value: String) {
    variable.value = value
}
private fun readQuestion(question: State<String>): String = question.value
private fun writeQuestion(question: MutableState<String>, value: String) {
    question.value = value
}
private fun readConsent(consent: State<Boolean>): Boolean = consent.value
private fun writeConsent(consent: MutableState<Boolean>, value: Boolean) {
    consent.value = value
}
private fun readBusy(busy: State<Boolean>): Boolean = busy.value
private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}
private fun readHealth(health: State<JSONObject?>): JSONObject? = health.value
private fun writeHealth(health: MutableState<JSONObject?>, value: JSONObject?) {
    health.value = value
}
private fun readChecked(checked: State<Boolean>): Boolean = checked.value
private fun writeChecked(checked: MutableState<Boolean>, value: Boolean) {
    checked.value = value
}
private fun readAccess(access: State<JSONObject?>): JSONObject? = access.value
private fun writeAccess(access: MutableState<JSONObject?>, value: JSONObject?) {
    access.value = value
}
private fun readError(error: State<String?>): String? = error.value
private fun writeError(error: MutableState<String?>, value: String?) {
    error.value = value
}
private fun readHelp(help: State<Boolean>): Boolean = help.value
private fun writeHelp(help: MutableState<Boolean>, value: Boolean) {
    help.value = value
}
private fun readExpandedSource(expandedSource: State<Boolean>): Boolean = expandedSource.value
private fun writeExpandedSource(expandedSource: MutableState<Boolean>, value: Boolean) {
    expandedSource.value = value
}
private fun readPending(pending: State<String>): String = pending.value
private fun writePending(pending: MutableState<String>, value: String) {
    pending.value = value
}
private fun readJob(job: State<Job?>): Job? = job.value
private fun writeJob(job: MutableState<Job?>, value: Job?) {
    job.value = value
}
private fun readAutoCalculated(autoCalculated: State<Boolean>): Boolean = autoCalculated.value
private fun writeAutoCalculated(autoCalculated: MutableState<Boolean>, value: Boolean) {
    autoCalculated.value = value
}

// True while the given user and token still own the session and the client is not locked.
internal fun current(model: InboxModel, owner: Int, credential: String): Boolean =
    model.app.session.userId == owner && model.app.session.token == credential && !model.app.session.clientLocked

internal fun close(
    dismiss: () -> Unit,
    job: MutableState<Job?>,
) {
    // A null job means nothing is running, so only dismiss happens. Otherwise the job is cancelled
    // first, so its coroutine does not keep writing state after the dismissal.
    readJob(job)?.cancel()
    dismiss()
}
private fun load(
    scope: CoroutineScope,
    model: InboxModel,
    credential: String,
    health: MutableState<JSONObject?>,
    access: MutableState<JSONObject?>,
    checked: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    scope.launch {
        try {
            // The order matters for partial failure. If the first call or its cast throws, access
            // and checked stay untouched. If the second throws, health is already set but checked
            // stays false.
            writeHealth(health, model.api.call("sparks/assist", credential = credential) as JSONObject)
            writeAccess(access, model.api.call("sparks", credential = credential) as JSONObject)
            writeChecked(checked, true)
        } catch (thrown: CancellationException) {
            throw thrown
        } catch (thrown: Exception) {
            writeError(error, assistError(thrown))
        }
    }
}
private fun enable(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    model: InboxModel,
    credential: String,
    owner: Int,
    error: MutableState<String?>,
) {
    // This check returns early while a previous enable still holds busy. The flag itself is only
    // set once the launched coroutine starts running.
    if (readBusy(busy)) return
    scope.launch {
        writeBusy(busy, true)
        try {
            model.api.call(
                "sparks/preferences",
                "POST",
                json("feature" to "sparks-assist", "enabled" to true),
                credential = credential,
            )
            // Only pull the extras if the session did not change while enabling.
            if (current(model, owner, credential)) {
                model.installExtras(model.api.call("sparks/expression", credential = credential) as JSONObject)
            }
            // The error is cleared after a successful POST even when the extras were skipped
            // because the session changed.
            writeError(error, null)
        } catch (thrown: CancellationException) {
            throw thrown
        } catch (thrown: Exception) {
            writeError(error, assistError(thrown))
        } finally {
            // busy is reset in finally, so the action becomes available again after success,
            // failure or cancellation.
            writeBusy(busy, false)
        }
    }
}

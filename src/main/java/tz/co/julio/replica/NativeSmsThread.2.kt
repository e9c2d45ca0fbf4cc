/*
 * Wraps each Compose state cell of the SMS thread screen in a named read or write function, so
 * callers pass the cell itself and every access goes through its value property. Two entry points,
 * requestSmsAccess and refreshSims, start SIM reloading. Both hand the shared sims, selectedSim
 * and failure cells to loadSims inside a coroutine on the caller's scope, so those cells change
 * only after the call has returned. requestSmsAccess also rewrites the granted and receiving flags
 * first, synchronously.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Accessors for the remembered Compose state cells of the SMS thread screen.
private fun readBody(body: MutableState<String>): String {
    // Reading value inside a composition registers the read, so the calling composable recomposes
    // when the body text changes.
    return body.value
}
private fun writeBody(body: MutableState<String>, text: String) {
    // Writing value is what triggers recomposition of readers; mutating nothing else is needed
    // because String is immutable.
    body.value = text
}
private fun readSims(sims: MutableState<List<SmsSim>>): List<SmsSim> {
    return sims.value
}
private fun writeSims(sims: MutableState<List<SmsSim>>, list: List<SmsSim>) {
    sims.value = list
}
private fun readSelectedSim(selectedSim: MutableState<SmsSim>): SmsSim {
    return selectedSim.value
}
private fun writeSelectedSim(selectedSim: MutableState<SmsSim>, sim: SmsSim) {
    selectedSim.value = sim
}
private fun readBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}
private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}
private fun readPermission(permission: MutableState<Boolean>): Boolean {
    return permission.value
}
private fun writePermission(permission: MutableState<Boolean>, value: Boolean) {
    permission.value = value
}
private fun readGranted(granted: MutableState<Boolean>): Boolean {
    return granted.value
}
private fun writeGranted(granted: MutableState<Boolean>, value: Boolean) {
    granted.value = value
}
private fun readReceiving(receiving: MutableState<Boolean>): Boolean {
    return receiving.value
}
private fun writeReceiving(receiving: MutableState<Boolean>, value: Boolean) {
    receiving.value = value
}
private fun readChooseSim(chooseSim: MutableState<Boolean>): Boolean {
    return chooseSim.value
}
private fun writeChooseSim(chooseSim: MutableState<Boolean>, value: Boolean) {
    chooseSim.value = value
}
private fun readFailure(failure: MutableState<String>): String {
    return failure.value
}
private fun writeFailure(failure: MutableState<String>, text: String) {
    failure.value = text
}
private fun readSettings(settings: MutableState<Boolean>): Boolean {
    return settings.value
}
private fun writeSettings(settings: MutableState<Boolean>, value: Boolean) {
    settings.value = value
}
/**
 * The draft is swapped as a whole object; recomposition follows only from assigning a new value,
 * not from changing fields inside the current one.
 */
private fun readDraft(draft: MutableState<SmsDraft>): SmsDraft {
    return draft.value
}
private fun writeDraft(draft: MutableState<SmsDraft>, value: SmsDraft) {
    draft.value = value
}
private fun readSelection(selection: MutableState<Set<String>>): Set<String> {
    return selection.value
}
private fun writeSelection(selection: MutableState<Set<String>>, set: Set<String>) {
    selection.value = set
}
private fun readConfirmDelete(confirmDelete: MutableState<Boolean>): Boolean {
    return confirmDelete.value
}
private fun writeConfirmDelete(confirmDelete: MutableState<Boolean>, value: Boolean) {
    confirmDelete.value = value
}
private fun readDeleting(deleting: MutableState<Boolean>): Boolean {
    return deleting.value
}
private fun writeDeleting(deleting: MutableState<Boolean>, value: Boolean) {
    deleting.value = value
}
private fun readForwarding(forwarding: MutableState<Boolean>): Boolean {
    return forwarding.value
}
private fun writeForwarding(forwarding: MutableState<Boolean>, value: Boolean) {
    forwarding.value = value
}
/**
 * A null here means no message is held, so callers must handle the empty case before using the
 * object.
 */
private fun readHeld(held: MutableState<JSONObject?>): JSONObject? {
    return held.value
}
private fun writeHeld(held: MutableState<JSONObject?>, obj: JSONObject?) {
    held.value = obj
}
private fun readMessages(messages: MutableState<List<JSONObject>>): List<JSONObject> {
    return messages.value
}
private fun writeMessages(messages: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    messages.value = list
}
/**
 * Null stands for no stored older position.
 */
private fun readOlder(older: MutableState<SmsPosition?>): SmsPosition? {
    return older.value
}
private fun writeOlder(older: MutableState<SmsPosition?>, position: SmsPosition?) {
    older.value = position
}
private fun readHistoryBusy(historyBusy: MutableState<Boolean>): Boolean {
    return historyBusy.value
}
private fun writeHistoryBusy(historyBusy: MutableState<Boolean>, value: Boolean) {
    historyBusy.value = value
}
private fun readHistoryStarted(historyStarted: MutableState<Boolean>): Boolean {
    return historyStarted.value
}
private fun writeHistoryStarted(historyStarted: MutableState<Boolean>, value: Boolean) {
    historyStarted.value = value
}
/**
 * longValue reads the primitive Long without boxing, unlike value on a plain State<Long>.
 */
private fun readNow(now: MutableLongState): Long {
    return now.longValue
}
private fun writeNow(now: MutableLongState, value: Long) {
    now.longValue = value
}
/**
 * Only a reader exists because the parameter is a read-only State, so the count can't be set
 * through this file.
 */
private fun readChanges(changes: State<Long>): Long {
    return changes.value
}
// Re-checks the SMS permissions, then reloads the SIM list in the background.
internal fun requestSmsAccess(
    carrier: CarrierSms,
    scope: CoroutineScope,
    granted: MutableState<Boolean>,
    receiving: MutableState<Boolean>,
    sims: MutableState<List<SmsSim>>,
    selectedSim: MutableState<SmsSim?>,
    failure: MutableState<String?>
) {
    // Both flags are taken from carrier at call time, before the launch below, so readers see the
    // new permission state even while the SIM list is still loading.
    granted.value = carrier.hasSendPermission()
    receiving.value = carrier.hasReceivePermission()
    // launch returns at once and loadSims runs later on scope; if scope is cancelled first, the
    // three cells may never be updated by this call.
    scope.launch { loadSims(carrier, sims, selectedSim, failure) }
}
private fun readPreviousLast(previousLast: MutableState<String?>): String? {
    return previousLast.value
}
/**
 * Passing null clears the remembered id.
 */
private fun writePreviousLast(previousLast: MutableState<String?>, id: String?) {
    previousLast.value = id
}
/**
 * Read-only like readChanges; nothing in this file writes it.
 */
private fun readVisibleThrough(visibleThrough: State<Long>): Long {
    return visibleThrough.value
}
// Reloads the SIM list in the background.
internal fun refreshSims(
    scope: CoroutineScope,
    carrier: CarrierSms,
    sims: MutableState<List<SmsSim>>,
    selectedSim: MutableState<SmsSim?>,
    failure: MutableState<String?>
) {
    // Same background load as in requestSmsAccess, but permissions are not re-read, so granted and
    // receiving keep their current values.
    scope.launch { loadSims(carrier, sims, selectedSim, failure) }
}

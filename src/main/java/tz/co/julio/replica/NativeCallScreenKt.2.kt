package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import org.json.JSONObject

// Helpers that read and write the invite sheet's state and start its invite request.

/** Read the invite candidates. */
internal fun readInvitePeople(people: MutableState<List<JSONObject>>): List<JSONObject> = people.value

/** Write the invite candidates. */
internal fun writeInvitePeople(people: MutableState<List<JSONObject>>, list: List<JSONObject>) { people.value = list }

/** Read the invite "sending" flag. */
internal fun readInviteBusy(busy: MutableState<Boolean>): Boolean = busy.value

/** Write the invite "sending" flag. */
internal fun writeInviteBusy(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }

/** Read the invite error. */
internal fun readInviteError(error: MutableState<String?>): String? = error.value

/** Write the invite error. */
internal fun writeInviteError(error: MutableState<String?>, v: String?) { error.value = v }

/** Dismiss the invite sheet unless a send is in flight. */
internal fun dismissInviteIfIdle(dismiss: () -> Unit, busy: MutableState<Boolean>) { if (!readInviteBusy(busy)) dismiss() }

/** Mark the sheet busy and launch the send for one picked candidate. */
internal fun startInvite(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    model: InboxModel,
    call: CallState,
    person: JSONObject,
    dismiss: () -> Unit,
    error: MutableState<String?>,
) {
    // Set busy synchronously, before the coroutine is even scheduled, so dismissInviteIfIdle
    // already refuses to close the sheet in the gap between launch and the send starting.
    writeInviteBusy(busy, true)
    // startInvite never clears busy itself; the flag stays true until something else writes it.
    scope.launch(block = inviteLaunchBlock(model, call, person, dismiss, error, busy))
}

/** The send for one picked candidate: the room's invite first, then the media server is told. */
private fun inviteLaunchBlock(
    model: InboxModel,
    call: CallState,
    person: JSONObject,
    dismiss: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    try {
        model.call("rooms/${call.roomId}/invite-member", json("user_id" to person.optString("id")))
        model.sfuCommand("invite", json("user_id" to person.optString("id"), "name" to person.optString("name")))
        dismiss()
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        writeInviteError(error, userMessage(e))
    } finally { writeInviteBusy(busy, false) }
}

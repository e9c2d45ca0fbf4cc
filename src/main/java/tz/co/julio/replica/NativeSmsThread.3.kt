package tz.co.julio.replica

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Checks permission and SIM choice, then stages a draft for confirmation.
private fun smsSendClick(
    carrier: CarrierSms,
    refreshSims: () -> Unit,
    granted: MutableState<Boolean>,
    permission: MutableState<Boolean>,
    selectedSim: MutableState<SmsSim?>,
    chooseSim: MutableState<Boolean>,
    body: MutableState<String>,
    number: String,
    failure: MutableState<String?>,
    draft: MutableState<SmsDraft?>
) {
    // Permission is checked again on every tap because it can be revoked while the screen is open.
    granted.value = carrier.hasSendPermission()
    if (!granted.value) {
        permission.value = true
    } else if (selectedSim.value == null) {
        chooseSim.value = true
        // The SIM list is reloaded whenever the chooser opens, so it shows the current SIMs.
        refreshSims()
    } else {
        // Any failure from parts is reported as a length error.
        runCatching { carrier.parts(body.value) }
            .onSuccess { parts ->
                if (parts > 10) {
                    failure.value = "Keep SMS to 10 parts or fewer. Carrier charges apply per part."
                } else {
                    // selectedSim was checked for null in the branch above.
                    draft.value = SmsDraft(SmsPolicy.number(number)!!, body.value, selectedSim.value!!, parts)
                }
            }
            .onFailure {
                failure.value = "Use 1\u20131600 characters for SMS."
            }
    }
}

private fun smsAccessConfirm(
    requestSmsAccess: () -> Unit,
    permission: MutableState<Boolean>
) {
    permission.value = false
    requestSmsAccess()
}

@Composable
private fun SmsSimChoice(
    sim: SmsSim,
    carrier: CarrierSms,
    selectedSim: MutableState<SmsSim?>,
    chooseSim: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            selectedSim.value = sim
            carrier.rememberSim(sim)
            chooseSim.value = false
        }
    ) {
        RadioButton(
            selected = selectedSim.value?.id == sim.id,
            onClick = {
                selectedSim.value = sim
                carrier.rememberSim(sim)
                chooseSim.value = false
            }
        )
        Text(sim.label)
    }
}

private fun allowPhoneState(
    activity: MainActivity,
    refreshSims: () -> Unit
) {
    // SIMs are reloaded only after READ_PHONE_STATE is granted.
    activity.requirePermissions(arrayOf("android.permission.READ_PHONE_STATE")) {
        refreshSims()
    }
}

@Composable
private fun SmsSendConfirm(
    canSend: Boolean,
    draft: MutableState<SmsDraft?>,
    onSubmitted: () -> Unit,
    scope: CoroutineScope,
    carrier: CarrierSms,
    conversation: String,
    confirmation: SmsDraft,
    body: MutableState<String>,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>
) {
    TextButton(
        enabled = !busy.value && canSend,
        onClick = {
            if (!busy.value && canSend) {
                // Clearing the draft first closes the confirmation, and busy is set before the
                // launch, so a second tap cannot send the same draft twice.
                draft.value = null
                busy.value = true
                onSubmitted()
                scope.launch {
                    try {
                        carrier.send(conversation, confirmation)
                        // The body is cleared only after a successful send, so failed text stays
                        // for a retry.
                        body.value = ""
                    } catch (e: Exception) {
                        failure.value = e.message ?: "SMS not sent."
                    } finally {
                        // Busy is reset on success and failure alike, so the button becomes usable
                        // again.
                        busy.value = false
                    }
                }
            }
        }
    ) {
        Text(copyText("Send"))
    }
}

private fun forwardHeld(
    message: JSONObject,
    held: MutableState<JSONObject?>,
    selection: MutableState<Set<String>>,
    forwarding: MutableState<Boolean>
) {
    held.value = null
    selection.value = setOf(message.optString("id"))
    forwarding.value = true
}

private fun copyHeld(
    owner: Int,
    model: InboxModel,
    number: String,
    activity: MainActivity,
    message: JSONObject,
    held: MutableState<JSONObject?>
) {
    // Only copy while the same signed-in session owns an unlocked thread.
    if (owner == model.app.session.userId &&
        model.app.session.token != null &&
        !model.state.value.appLocked &&
        !model.app.smsPrivacy.locked(number)
    ) {
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("SMS", message.optString("body")))
    }
    // The held message is cleared even when the copy is refused.
    held.value = null
}

private fun selectHeld(
    message: JSONObject,
    held: MutableState<JSONObject?>,
    selection: MutableState<Set<String>>
) {
    held.value = null
    selection.value = setOf(message.optString("id"))
}

private fun deleteHeld(
    message: JSONObject,
    held: MutableState<JSONObject?>,
    selection: MutableState<Set<String>>,
    confirmDelete: MutableState<Boolean>
) {
    held.value = null
    selection.value = setOf(message.optString("id"))
    confirmDelete.value = true
}

@Composable
private fun SmsDeleteConfirm(
    selected: List<JSONObject>,
    provider: Boolean,
    activity: MainActivity,
    deleting: MutableState<Boolean>,
    scope: CoroutineScope,
    model: InboxModel,
    owner: Int,
    number: String,
    messages: MutableState<List<JSONObject>>,
    selection: MutableState<Set<String>>,
    confirmDelete: MutableState<Boolean>,
    carrier: CarrierSms,
    failure: MutableState<String?>
) {
    TextButton(
        // Provider messages can only be deleted while this app is the default SMS app.
        enabled = !deleting.value && selected.isNotEmpty() && (!provider || DefaultSms.active(activity)),
        onClick = {
            deleting.value = true
            scope.launch {
                try {
                    carrier.delete(selected)
                    // This runs after a suspend, so the shown list is changed only if the same
                    // user is still signed in.
                    if (owner == model.app.session.userId) {
                        // Messages are removed by id using the selection at completion time, not
                        // the selected list passed in.
                        messages.value = messages.value.filterNot { it.optString("id") in selection.value }
                        selection.value = emptySet()
                        confirmDelete.value = false
                    }
                } catch (e: Exception) {
                    failure.value = e.message ?: "SMS not deleted from $number."
                } finally {
                    deleting.value = false
                }
            }
        }
    ) {
        if (deleting.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp
            )
        } else {
            Text(copyText("Delete"))
        }
    }
}

@Composable
private fun SmsDeleteDismiss(
    confirmDelete: MutableState<Boolean>,
    deleting: MutableState<Boolean>
) {
    TextButton(
        enabled = !deleting.value,
        onClick = { confirmDelete.value = false }
    ) {
        Text(copyText("Cancel"))
    }
}

package tz.co.julio.replica

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun InboxModel.closeSms() { smsDestination = null }

// A direct chat with this Ciao ID.
fun InboxModel.create(replicaId: String) {
    viewModelScope.launch { runCatching { createConversation(replicaId, "", "", false, "", emptySet()) }.onFailure(::failure) }
}

// The SMS list then shows as the recipient picker.
fun InboxModel.beginSmsForward(text: String, number: String, body: String) {
    smsForwardDraft = SmsForwardDraft(app.session.userId, app.session.token ?: error("Unlock Ciao before preparing SMS."), text, number, body)
    closeSms()
}

fun InboxModel.cancelSmsForward() { smsForwardDraft = null }

// A chat picked in the SMS list while forwarding gets the text in its draft and opens.
internal fun InboxModel.prepareSms(forward: SmsForwardDraft, name: String, number: String) {
    val owner = app.session.userId
    val credential = app.session.token ?: return
    val revision = ++smsPrepareRevision
    smsPreparing = true
    viewModelScope.launch { runPrepareSms(owner, credential, forward, number, forward.text, revision, name) }
}

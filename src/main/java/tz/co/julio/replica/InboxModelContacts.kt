package tz.co.julio.replica

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Keeps the phone contacts found on Ciao for this account, by number, so the list shows them before the next check. */
suspend fun InboxModel.rememberDiscoveredContacts(matches: Map<String, JSONObject>) {
    app.history.save("contacts", JSONObject(matches))
}

/** A contact chatted with from the phone's list stays remembered under its number. */
fun InboxModel.rememberContact(replicaId: String, number: String) {
    viewModelScope.launch {
        runCatching {
            val stored = app.history.read("contacts") ?: JSONObject()
            app.history.save("contacts", stored.put(number, (stored.optJSONObject(number) ?: JSONObject()).put("replica_id", replicaId)))
        }
    }
}

/** Opens the account's own chat, made on first use: saved messages and replies between its devices. */
fun InboxModel.openSelfChat() {
    viewModelScope.launch {
        runCatching { open(api.call("conversations", "POST", json("type" to "self")).getString("conversation_id")); refreshSoon() }.onFailure(::failure)
    }
}

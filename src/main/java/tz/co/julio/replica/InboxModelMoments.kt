package tz.co.julio.replica

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Deletes the user's own Moments among these, each then forgotten by this phone's history. */
internal suspend fun InboxModel.deleteMoments(moments: List<JSONObject>) {
    val owner = app.session.userId
    moments.filter { canDeleteMoment(it, owner) }.forEach { moment ->
        api.call("moments/${moment.getString("id")}", "DELETE")
        app.history.forgetMoment(moment.getString("id"), owner)
    }
    updateCounts.refresh()
}

/** A request without a body; onSuccess runs once the server has taken it, a failure shows its message. */
internal fun InboxModel.action(path: String, method: String, onSuccess: () -> Unit) {
    viewModelScope.launch { runCatching { api.call(path, method) }.onSuccess { onSuccess() }.onFailure(::failure) }
}

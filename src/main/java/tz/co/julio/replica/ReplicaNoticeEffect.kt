/*
 * Shows the pending notice as an alert, then clears it so it appears once.
 */
package tz.co.julio.replica

import androidx.compose.runtime.State

internal fun showReplicaNotice(
    state: State<InboxState>,
    model: InboxModel
) {
    state.value.notice?.let { message ->
        model.app.miniAlerts.show(message)
        model.clearNotice()
    }
}

/*
 * Shows the pending error as an error alert and then clears it, but only while a user is set.
 */
package tz.co.julio.replica

import androidx.compose.runtime.State

internal fun showReplicaError(
    state: State<InboxState>,
    model: InboxModel
) {
    state.value.user?.let {
        state.value.error?.let { message ->
            model.app.miniAlerts.show(message, error = true)
            model.clearError()
        }
    }
}

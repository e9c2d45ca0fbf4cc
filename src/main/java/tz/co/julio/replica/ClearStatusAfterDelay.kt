/*
 * Waits six seconds, then clears the status message in shared state.
 */
package tz.co.julio.replica

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

suspend fun InboxModel.clearStatusAfterDelay() {
    delay(6000)
    mutable.update {
        it.copy(statusMessage = null)
    }
}

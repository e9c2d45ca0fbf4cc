/*
 * Locks the app after the grace delay, unless it has returned to the foreground.
 */
package tz.co.julio.replica

import kotlinx.coroutines.delay

internal suspend fun InboxModel.lockInBackgroundAfter(grace: Long) {
    delay(grace)
    if (!app.foreground) lockInBackground()
}

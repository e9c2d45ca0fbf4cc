/*
 * Compose effect cleanup that clears FLAG_SECURE only when secure is set, previous is 0 and app
 * lock is off.
 */
package tz.co.julio.replica

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.runtime.DisposableEffectResult

internal class AccountSettingsDisposable(
    private val secure: Boolean,
    private val previous: Int,
    private val state: InboxState,
    private val activity: MainActivity,
) : DisposableEffectResult {
    override fun dispose() {
        if (secure && previous == 0 && !state.appLockEnabled) {
            activity.window.clearFlags(FLAG_SECURE)
        }
    }
}

/*
 * Used as a composable effect's cleanup: deletes the owned copy on leave unless it was handed out.
 */
package tz.co.julio.replica

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import java.io.File

class OwnedCopyDisposer(
    private val handedOut: State<Boolean>,
    private val ownedCopy: State<File?>,
) : DisposableEffectResult {
    override fun dispose() {
        if (!handedOut.value) {
            ownedCopy.value?.delete()
        }
    }
}

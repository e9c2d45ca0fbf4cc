/*
 * Compose disposal result that recycles every bitmap in the owned list when the effect leaves.
 */
package tz.co.julio.replica.media

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

internal class RecycleBitmapsDisposable(
    private val owned: List<Bitmap>,
) : DisposableEffectResult {
    override fun dispose() {
        owned.forEach(Bitmap::recycle)
    }
}

/*
 * Serves as a DisposableEffect cleanup that releases a retained file when the effect leaves
 * composition.
 */
package tz.co.julio.replica

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class MomentSourceDisposable(
    private val model: InboxModel,
    private val local: MutableState<JSONObject?>
): DisposableEffectResult {
    override fun dispose() {
        // Reads local only at dispose time, and no object yields a null uri.
        RetainedFiles.release(
            app = model.app,
            uri = local.value?.optString("uri")?.let(android.net.Uri::parse)
        )
    }
}

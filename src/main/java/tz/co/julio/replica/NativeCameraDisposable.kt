/*
 * Ends camera use when the Compose effect is disposed. It raises a flag shared by reference, then
 * unbinds the preview and capture use cases, but only if a preview was recorded and a provider is
 * present.
 */
package tz.co.julio.replica

import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal class NativeCameraDisposable(
    private val disposed: Ref.BooleanRef,
    private val bound: Ref.ObjectRef<Preview?>,
    private val capture: ImageCapture,
    private val providerState: MutableState<ProcessCameraProvider?>
) : DisposableEffectResult {
    override fun dispose() {
        disposed.element = true
        bound.element?.let { preview ->
            providerState.value?.unbind(preview, capture)
        }
    }
}

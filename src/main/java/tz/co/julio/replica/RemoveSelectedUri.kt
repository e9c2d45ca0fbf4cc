/*
 * A callback that drops the first occurrence of its Uri from the selected list by assigning a new
 * list to the state.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.compose.runtime.MutableState

private class RemoveSelectedUri(
    private val uri: Uri,
    private val selected: MutableState<List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        removeUri()
    }

    private fun removeUri() {
        selected.value = selected.value - uri
    }
}

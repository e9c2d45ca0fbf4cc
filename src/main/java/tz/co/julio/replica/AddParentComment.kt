/*
 * Click handler that appends its comment to the parents list, then clears the selected parent
 * state.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class AddParentComment(
    private val comment: JSONObject,
    private val parents: MutableState<List<JSONObject>>,
    private val parent: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        parents.value = parents.value + comment
        parent.value = null
    }
}

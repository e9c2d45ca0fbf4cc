/*
 * Click handler that stores its captured comment as the parent; AddParentComment later resets that
 * state to null.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SelectParentComment(
    private val comment: JSONObject,
    private val parent: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        parent.value = comment
    }
}

/*
 * Bundles the arguments for one hub load so it can later run as a single suspend call.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class TogetherHubLoadTask(
    private val model: InboxModel,
    private val token: String,
    private val owner: Int,
    private val loading: MutableState<Boolean>,
    private val data: MutableState<JSONObject?>,
    private val error: MutableState<String?>
) {
    /**
     * The final argument is always true.
     */
    suspend fun invoke(): Unit = togetherHubLoad(model, token, owner, loading, data, error, true)
}

package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Binds the feed's state holders so invokeLambda66 can serve as a plain (JSONObject) callback,
 * with the received object passed last.
 */
class GroupFeedLambda66(
    private val json: JSONObject,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val comments: MutableState<List<JSONObject>>,
    private val model: InboxModel,
    private val path: String,
    private val busy: MutableState<Boolean>,
    private val request: MutableState<String>,
    private val error: MutableState<String>,
) : (JSONObject) -> Unit {
    override fun invoke(arg0: JSONObject): Unit = invokeLambda66(json, scope, loading, comments, model, path, busy, request, error, arg0)
}

package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Binds the feed's state holders so reportGroupComment can serve as a plain (JSONObject) callback,
 * with the received object passed last.
 */
class GroupCommentReport(
    private val comment: JSONObject,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val comments: MutableState<List<JSONObject>>,
    private val model: InboxModel,
    private val path: String,
    private val busy: MutableState<Boolean>,
    private val request: MutableState<String>,
    private val error: MutableState<String>,
) : (JSONObject) -> Unit {
    override fun invoke(report: JSONObject): Unit = reportGroupComment(comment, scope, loading, comments, model, path, busy, request, error, report)
}

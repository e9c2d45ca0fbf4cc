/*
 * File-private suspending wrapper that forwards all its arguments as they are to groupFeedLoad and
 * yields that call's result.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun groupFeedLoadNine(
    model: InboxModel, group: String, busy: MutableState<Boolean>,
    posts: MutableState<List<JSONObject>>, comments: MutableState<JSONObject?>,
    before: MutableState<Int?>, error: MutableState<String?>
) = groupFeedLoad(model, group, busy, posts, comments, before, error)

/*
 * Loads the group feed from a given cursor by passing it as the last argument to groupFeedLoad,
 * with the state holders passed through unchanged.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun groupFeedLoadCursor(cursor: Int, model: InboxModel, group: String, busy: MutableState<Boolean>, posts: MutableState<List<JSONObject>>, comments: MutableState<JSONObject?>, before: MutableState<Int?>, error: MutableState<String?>) = groupFeedLoad(model, group, busy, posts, comments, before, error, cursor)

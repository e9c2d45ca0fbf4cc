/*
 * Calls groupFeedLoad with no cursor argument, so that parameter's default applies; otherwise it
 * matches groupFeedLoadCursor.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun groupFeedLoadFirst(model: InboxModel, group: String, busy: MutableState<Boolean>, posts: MutableState<List<JSONObject>>, comments: MutableState<JSONObject?>, before: MutableState<Int?>, error: MutableState<String?>) = groupFeedLoad(model, group, busy, posts, comments, before, error)

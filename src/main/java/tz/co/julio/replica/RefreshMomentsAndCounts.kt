/*
 * Reloads moments by passing every argument unchanged to refreshMoments, then refreshes the update
 * counts.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshMomentsAndCounts(
    model: InboxModel,
    author: Int?,
    credential: String,
    cacheKey: String,
    account: Int,
    refreshing: MutableState<Boolean>,
    serverOffset: MutableLongState,
    feed: MutableState<List<JSONObject>>,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) {
    refreshMoments(model, author, credential, cacheKey, account, refreshing, serverOffset, feed, error, loading)
    // Runs only after refreshMoments returns; if that call throws, the counts are not refreshed.
    model.updateCounts.refresh()
}

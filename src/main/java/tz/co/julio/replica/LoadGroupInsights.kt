/*
 * Fetches the conversation's group insights from the API and stores the response object in
 * insightsState.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadGroupInsights(
    model: InboxModel,
    conversation: String,
    insightsState: MutableState<JSONObject?>,
) {
    insightsState.value = model.api.call("conversations/${conversation}/group-insights")
}

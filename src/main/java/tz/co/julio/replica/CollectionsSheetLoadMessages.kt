/*
 * Fetches the messages of the collection identified by the row's id into viewing, falling back to
 * an empty list when the response has no messages array.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class CollectionsSheetLoadMessages(
    private val model: InboxModel,
    private val row: JSONObject,
    private val viewing: MutableState<List<JSONObject>>,
) {
    suspend operator fun invoke() { val result = model.api.call("sparks/collections/${row.optInt("id")}/messages") as JSONObject; val array = result.optJSONArray("messages"); setCollectionsSheetViewing(viewing, array?.let { array.objects() } ?: emptyList()) }
}

/*
 * Deletes the organiser with the row's id, then reloads items, so the list refreshes only after
 * the DELETE call returns.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class CollectionsSheetRemoveOrganiser(
    private val model: InboxModel,
    private val row: JSONObject,
    private val items: MutableState<List<JSONObject>>,
) {
    suspend operator fun invoke() { model.api.call("sparks/organisers/${row.optInt("id")}", "DELETE"); collectionsSheetLoad(model, items) }
}

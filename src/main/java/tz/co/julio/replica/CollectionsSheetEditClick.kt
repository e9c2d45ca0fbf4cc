/*
 * Click handler that loads a row into the edit form: the row becomes the template, its name fills
 * the name field, and chosen contacts are emptied.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class CollectionsSheetEditClick(
    private val row: JSONObject,
    private val template: MutableState<JSONObject?>,
    private val name: MutableState<String>,
    private val contacts: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() { setCollectionsSheetTemplate(template, row); setCollectionsSheetName(name, row.optString("name")); setCollectionsSheetContacts(contacts, emptySet()) }
}

/*
 * Submits the sheet's form. With a template set, it starts a group conversation through the API
 * and opens it. Otherwise it posts a new collection of the given kind, reloads items and clears
 * the name, description and selection fields.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

class CollectionsSheetCreate(
    private val model: InboxModel,
    private val dismiss: () -> Unit,
    private val kind: String,
    private val template: MutableState<JSONObject?>,
    private val name: MutableState<String>,
    private val contacts: MutableState<Set<Int>>,
    private val description: MutableState<String>,
    private val avatar: MutableState<String>,
    private val selected: MutableState<Set<Int>>,
    private val items: MutableState<List<JSONObject>>,
) {
    suspend operator fun invoke() {
            // With a template picked, a group conversation is started from it and opened instead of creating a collection
            if (collectionsSheetTemplate(template) != null) {
                // The cast throws if the call returns anything but a JSONObject, and getString
                // throws if the response has no conversation_id.
                val result = model.api.call("sparks/collections/${collectionsSheetTemplate(template)!!.optInt("id")}/group", "POST", json("name" to collectionsSheetName(name), "contact_ids" to JSONArray(collectionsSheetContacts(contacts).toList()))) as JSONObject
                model.open(result.getString("conversation_id")); model.refreshSoon(); dismiss(); return
            }
            // Message ids go out only when kind is exactly "collection"; any other kind passes
            // null for messages.
            model.api.call("sparks/collections", "POST", json("kind" to kind, "name" to collectionsSheetName(name), "description" to collectionsSheetDescription(description), "avatar_key" to collectionsSheetAvatar(avatar), "messages" to if (kind == "collection") JSONArray(collectionsSheetSelected(selected).toList()) else null))
            // The avatar field is not cleared here, so its value carries into the next create.
            collectionsSheetLoad(model, items); setCollectionsSheetName(name, ""); setCollectionsSheetDescription(description, ""); setCollectionsSheetSelected(selected, emptySet())
    }
}

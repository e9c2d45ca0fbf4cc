/*
 * Creates a conversation on the server. Each listed identity is verified first, then the
 * conversation is posted with its settings, and the returned id is opened and a refresh scheduled.
 */
package tz.co.julio.replica

import org.json.JSONArray

internal suspend fun InboxModel.createConversation(
    replicaId: String,
    groupName: String,
    description: String,
    discoverable: Boolean,
    avatar: String,
    contacts: Set<Int>,
) {
    // For example, " a1, ,b2" becomes [A1, B2], and a blank string yields no identities.
    val ids = replicaId.split(",").map { it.trim().uppercase() }.filter { it.isNotEmpty() }
    ids.forEach { api.call("identities/verify", "POST", json("replica_id" to it)) }
    // A blank group name makes the type "direct".
    val body = json(
        "type" to if (groupName.isBlank()) "direct" else "group",
        "name" to groupName,
        "description" to description,
        "discoverable" to discoverable,
        "avatar_key" to avatar
    )
    if (ids.isNotEmpty()) body.put("identities", JSONArray(ids))
    if (contacts.isNotEmpty()) body.put("contact_ids", JSONArray(contacts.toList()))
    val result = api.call("conversations", "POST", body)
    val id = result.getString("conversation_id")
    open(id)
    refreshSoon()
}

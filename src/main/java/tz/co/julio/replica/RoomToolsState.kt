/*
 * Immutable snapshot of room-tool state: room, JSON data, busy and error flags, artifacts,
 * connection and notice text.
 */
package tz.co.julio.replica

import org.json.JSONObject

internal data class RoomToolsState(
    val room: String? = null,
    val data: JSONObject? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val artifacts: List<JSONObject> = emptyList(),
    val connection: String = "",
    val communicationNotice: String = "",
)

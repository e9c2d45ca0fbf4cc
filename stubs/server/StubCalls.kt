// Stand-in for the app's backend, for tries and tests: calls. A call is a room made for a chat: the caller
// rings the chat's other members, who accept or decline; the media join hands out the media room's address
// and a token (the media room at /rtc names who is in it); leaving empties the room and ends the call. The
// room's tools (hands, signals, people, messages, decisions, actions, questions, timers, notes), its state
// and sequence, invitations, recaps and each member's call history are kept here.
// The ring, and its end before an answer, reach the devices of those rung as pushes.
package tz.co.julio.replica.stubs.server

import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.User

class StubCall(val id: String, val conversation: String, val title: String, val kind: String, val host: Int, val started: Instant) {
    var status = "active"
    var call = "ringing"
    var ended: Instant? = null
    var sequence = 1L
    val invited = LinkedHashSet<Int>()
    val present = LinkedHashSet<Int>()
    val joined = LinkedHashSet<Int>()
    val waiting = LinkedHashSet<Int>()
    val admitted = HashSet<Int>()
    val removed = HashSet<Int>()
    val camera = HashMap<Int, Boolean>()
    var sharing: Int? = null
    val hands = HashMap<Int, Instant>()
    val items = HashMap<String, ArrayList<JSONObject>>()
    var notes = ""
    var itemIds = 0
    val starred = HashSet<Int>()
    val expired = HashSet<Int>()
    val highlights = ArrayList<JSONObject>()
    fun list(kind: String) = items.getOrPut(kind) { ArrayList() }
}

class StubCalls {
    val rooms = LinkedHashMap<String, StubCall>()
    // Media tokens, each for one user in one room.
    val media = HashMap<String, Pair<String, Int>>()
    var ids = 0
}

private val guestAbilities = listOf("raise-hand", "signal", "chat", "propose-decision", "propose-action", "create-question", "notes.view", "files.upload", "media.share-screen")
private val hostAbilities = guestAbilities + listOf("admit", "remove", "end", "manage", "confirm-decision", "assign-action", "notes.edit")

internal fun StubState.callsAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>, host: String): Pair<Int, JSONObject>? {
    val parts = route.substringAfter(' ').split('/')
    val method = route.substringBefore(' ')
    if (route == "POST rooms") {
        val chat = conversations.firstOrNull { it.id == input.optString("conversation_id") && user.id in it.members }
            ?: return 404 to message("Open a conversation to call.")
        if (input.optString("call_kind") !in listOf("audio", "video")) return 422 to message("Choose a voice or video call.")
        // A member the call going on in the chat didn't ring waits in its waiting room until the host admits them.
        calls.rooms.values.lastOrNull { it.conversation == chat.id && it.status == "active" && user.id != it.host && user.id !in it.invited && user.id !in it.present }?.let { live ->
            live.waiting += user.id
            live.sequence++
            return 200 to JSONObject().put("room_id", live.id).put("title", live.title).put("call_kind", live.kind).put("participant", JSONObject().put("status", "waiting"))
        }
        val id = "CALL" + (++calls.ids).toString().padStart(22, '0')
        val room = StubCall(id, chat.id, input.optString("title").ifBlank { "Call" }, input.optString("call_kind"), user.id, now())
        room.invited += chat.members - user.id
        calls.rooms[id] = room
        // The ring reaches the devices of those rung, for as long as the caller's ringback plays.
        room.invited.forEach { push(user(it), JSONObject().put("type", "incoming-call").put("id", id).put("remaining_seconds", 60)) }
        return 201 to JSONObject().put("room_id", id).put("title", room.title).put("call_kind", room.kind)
    }
    if (route == "GET calls/history") {
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val mine = calls.rooms.values.filter { (user.id == it.host || user.id in it.joined || conversations.any { c -> c.id == it.conversation && user.id in c.members }) && user.id !in it.expired }.reversed()
        val shown = mine.drop((page - 1) * 20).take(20).map { historyRow(it, user) }
        return 200 to JSONObject().put("calls", JSONArray(shown)).put("has_more", mine.size > page * 20)
    }
    val room = (when {
        parts[0] == "rooms" && parts.size > 1 -> calls.rooms[parts[1]]
        parts[0] == "calls" && parts.size > 2 && parts[1] in listOf("push", "incoming", "end") -> calls.rooms[parts[2]]
        parts[0] == "calls" && parts.size > 1 -> calls.rooms[parts[1]]
        else -> return null
    }) ?: return 404 to message("This call is no longer available.")
    val member = user.id == room.host || user.id in room.joined || user.id in room.invited || conversations.any { it.id == room.conversation && user.id in it.members }
    if (!member || user.id in room.removed) return 403 to message("You are not in this call.")
    val live = room.status == "active"
    val tail = route.substringAfter(' ').removePrefix("rooms/${room.id}").removePrefix("/")
    val manage = user.id == room.host
    fun changed(): Pair<Int, JSONObject> { room.sequence++; return 200 to roomState(room, user) }
    fun item(kind: String, fields: JSONObject): Pair<Int, JSONObject> {
        room.list(kind) += fields.put("id", ++room.itemIds).put("participant_id", user.id).put("created_at", now().toString())
        return changed()
    }
    fun found(kind: String) = room.list(kind).firstOrNull { it.optInt("id") == parts.getOrNull(3)?.toIntOrNull() }
    return when {
        route == "GET calls/push/${room.id}/state" -> 200 to JSONObject().put("ringing", live && room.call == "ringing" && user.id in room.invited)
        route == "POST calls/incoming/${room.id}" -> {
            if (user.id !in room.invited || !live) return 410 to message("This call has ended.")
            room.invited -= user.id
            when (input.optString("action")) {
                "accept" -> {
                    room.call = "accepted"
                    room.sequence++
                    200 to JSONObject().put("conversation_id", room.conversation).put("room_id", room.id).put("title", room.title)
                        .put("call_kind", room.kind).put("avatar_url", user(room.host).photo?.let { "/api/mobile/v1/library/resources/${it.id}" } ?: "")
                }
                "decline" -> {
                    // The last one asked declining ends the ringing.
                    if (room.invited.isEmpty() && room.joined.size <= 1) room.call = "declined"
                    changed()
                }
                else -> 422 to message("Accept or decline the call.")
            }
        }
        route == "GET calls/end/${room.id}" -> if (live) 409 to message("The call is still going.") else 200 to JSONObject().put("ended", true)
        route == "POST calls/${room.id}/expire" -> {
            if (!manage) return 403 to message("Only the caller can expire this call.")
            room.expired += room.joined + room.host + room.invited
            200 to JSONObject()
        }
        route == "POST calls/${room.id}/star" -> {
            if (input.optBoolean("starred")) room.starred += user.id else room.starred -= user.id
            200 to JSONObject().put("is_starred", user.id in room.starred)
        }
        !live && method != "GET" && tail != "highlights" -> 410 to message("This call has ended.")
        tail == "media/join" && method == "POST" -> {
            if (user.id in room.waiting) return 409 to message("Wait until the host admits you.")
            room.present += user.id
            room.joined += user.id
            room.sequence++
            val token = "media-" + room.id + "-" + user.id + "-" + room.sequence
            calls.media[token] = room.id to user.id
            200 to JSONObject().put("server_url", "wss://$host/rtc").put("token", token)
                .put("media_context", JSONObject().put("room_id", room.id).put("participant_id", user.id))
                .put("permissions", JSONObject().put("audio", true))
        }
        tail == "state" -> if (query["since"]?.toLongOrNull() == room.sequence) 200 to JSONObject().put("partial", true).put("room", roomHead(room))
            else 200 to roomState(room, user)
        tail == "admission" -> 200 to JSONObject().put("ended", !live)
            .put("participant", JSONObject().put("status", participantStatus(room, user.id)))
        tail == "leave" -> {
            room.present -= user.id
            // The caller hanging up before anyone answered cancels the call; the last one out ends it.
            if (user.id == room.host && room.call == "ringing") end(room, "cancelled")
            else if (room.present.isEmpty()) end(room, "ended")
            room.sequence++
            200 to JSONObject()
        }
        tail == "end" -> if (!manage) 403 to message("Only the host can end the room.") else { end(room, "ended"); changed() }
        tail == "media/camera" || tail == "media/screen" -> {
            if (user.id !in room.present) return 409 to message("Join the call first.")
            if (tail == "media/camera") room.camera[user.id] = input.optBoolean("enabled")
            else room.sharing = if (input.optBoolean("enabled")) user.id else room.sharing.takeIf { it != user.id }
            changed()
        }
        tail == "invite-options" -> {
            val known = conversations.filter { user.id in it.members }.flatMap { it.members }.toSet() - room.present - room.invited - user.id
            200 to JSONObject().put("people", JSONArray(known.map { id -> user(id).let { JSONObject().put("id", it.id).put("name", it.name).put("avatar_url", "") } }))
        }
        tail == "invite-member" -> {
            val invitee = input.optString("user_id").toIntOrNull()?.takeIf { id -> users.any { it.id == id } } ?: return 422 to message("Choose someone to invite.")
            room.invited += invitee
            room.call = if (room.joined.size > 1) room.call else "ringing"
            changed()
        }
        tail == "highlights" -> {
            if (!input.optBoolean("consent")) return 422 to message("Confirm that you want to save this recap.")
            val points = input.optJSONArray("key_points") ?: JSONArray()
            val next = input.optJSONArray("next_actions") ?: JSONArray()
            if (points.length() + next.length() == 0) return 422 to message("Write a decision or an action to save.")
            room.highlights += JSONObject().put("user_id", user.id).put("key_points", points).put("next_actions", next)
            saveRecap(user, room.title.ifBlank { "Call recap" }, room.conversation, (0 until points.length()).map(points::optString) + (0 until next.length()).map(next::optString))
            201 to JSONObject().put("saved", true)
        }
        tail == "hand" -> { if (input.optBoolean("raised")) room.hands[user.id] = now() else room.hands -= user.id; changed() }
        tail == "signals" -> item("signals", JSONObject().put("signal", input.optString("signal")))
        tail == "messages" -> if (input.optString("body").isBlank()) 422 to message("Write a message.") else item("messages", JSONObject().put("body", input.optString("body")))
        tail == "decisions" && method == "POST" -> item("decisions", JSONObject().put("statement", input.optString("statement")).put("status", "proposed"))
        tail == "actions" && method == "POST" -> item("actions", JSONObject().put("title", input.optString("title")).put("status", "open")
            .put("assigned_participant_id", input.opt("assigned_participant_id") ?: JSONObject.NULL)
            .put("assignee", input.optInt("assigned_participant_id").takeIf { it > 0 }?.let { JSONObject().put("id", it).put("display_name", user(it).name) } ?: JSONObject.NULL))
        tail == "questions" && method == "POST" -> item("questions", JSONObject().put("question", input.optString("question")).put("status", "open"))
        tail == "timers" && method == "POST" -> {
            if (!manage) return 403 to message("Only the host can start a timer.")
            val seconds = input.optLong("duration_seconds")
            item("timers", JSONObject().put("label", input.optString("label")).put("status", "running").put("remaining_seconds", seconds)
                .put("ends_at", now().plusSeconds(seconds).toString()))
        }
        method == "PATCH" && parts.size == 4 -> {
            val entry = found(parts[2]) ?: return 404 to message("Not found.")
            when (parts[2]) {
                "decisions" -> if (!manage) return 403 to message("Only the host can decide.") else entry.put("status", input.optString("status"))
                "actions" -> entry.put("status", if (entry.optString("status") == "completed") "open" else "completed")
                "questions" -> entry.put("status", "resolved").put("resolution", input.optString("resolution"))
                "timers" -> entry.put("status", when (input.optString("action")) { "pause" -> "paused"; "resume" -> "running"; else -> "ended" })
                else -> return 404 to message("Not found.")
            }
            changed()
        }
        tail == "notes" && method == "PUT" -> if (!manage) 403 to message("Only the host can edit the notes.") else { room.notes = input.optString("notes"); changed() }
        parts.size == 5 && parts[2] == "participants" && method == "POST" -> {
            if (!manage) return 403 to message("Only the host can do this.")
            val who = parts[3].toIntOrNull() ?: return 404 to message("Not found.")
            if (parts[4] == "admit") { room.waiting -= who; room.admitted += who } else if (parts[4] == "remove") { room.removed += who; room.present -= who } else return 404 to message("Not found.")
            changed()
        }
        else -> null
    }
}

private fun StubState.end(room: StubCall, status: String) {
    // Ending before an answer stops the ringing on the devices of those still rung.
    if (room.call == "ringing") room.invited.forEach { push(user(it), JSONObject().put("type", "cancel-call").put("id", room.id)) }
    room.status = status
    room.call = if (room.call == "ringing") "missed" else "ended"
    room.invited.clear()
    room.present.clear()
    room.ended = Instant.now()
}

private fun participantStatus(room: StubCall, id: Int) = when (id) {
    in room.removed -> "removed"
    in room.waiting -> "waiting"
    in room.present -> "active"
    in room.joined -> "left"
    in room.admitted -> "admitted"
    else -> "invited"
}

private fun roomHead(room: StubCall) = JSONObject().put("id", room.id).put("status", room.status).put("title", room.title).put("server_sequence", room.sequence)

private fun StubState.roomState(room: StubCall, user: User): JSONObject {
    val people = (room.joined + room.waiting + room.host).distinct().map { id ->
        JSONObject().put("id", id).put("user_id", id).put("display_name", user(id).name).put("role", if (id == room.host) "host" else "guest")
            .put("status", participantStatus(room, id)).put("hand_raised_at", room.hands[id]?.toString() ?: JSONObject.NULL)
    }
    val abilities = if (user.id == room.host) hostAbilities else guestAbilities
    return JSONObject().put("room", roomHead(room)).put("call", JSONObject().put("status", room.call))
        .put("experience", "full").put("processing_mode", "live").put("active_people", room.present.size)
        .put("participant", people.firstOrNull { it.getInt("id") == user.id } ?: JSONObject.NULL)
        .put("participants", JSONArray(people)).put("capabilities", JSONArray(abilities.map { "quick-replica.$it" }))
        .put("notes", room.notes).put("can_present_artifact", false)
        .also { state -> listOf("signals", "messages", "decisions", "actions", "questions", "timers").forEach { state.put(it, JSONArray(room.list(it))) } }
}

private fun StubState.historyRow(room: StubCall, user: User): JSONObject {
    val seconds = room.ended?.let { Duration.between(room.started, it).seconds } ?: 0
    return JSONObject().put("id", room.id).put("title", room.title).put("conversation_id", room.conversation).put("media_type", room.kind)
        .put("status", room.call).put("is_own", room.host == user.id).put("is_starred", user.id in room.starred)
        .put("duration_seconds", seconds).put("expires_in", "30 days")
        .put("participants", JSONArray((room.joined - user.id).map { JSONObject().put("name", user(it).name) }))
}

/** The media room's answer to the media stand-in: who else is in the room the token is for. */
internal fun StubState.mediaRoom(query: Map<String, String>): Pair<Int, JSONObject> {
    val (id, self) = calls.media[query["access_token"]] ?: return 401 to message("Unknown media token.")
    val room = calls.rooms.getValue(id)
    if (self !in room.present) return 410 to message("You left this room.")
    return 200 to JSONObject().put("participants", JSONArray((room.present - self).map {
        JSONObject().put("identity", "user-$it").put("sid", "PA_$it").put("name", user(it).name).put("metadata", "{}")
    }))
}

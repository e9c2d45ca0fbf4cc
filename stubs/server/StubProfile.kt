// Stand-in for the app's backend, for tries and tests: the user's profile card and the files they
// upload to their library (a banner among them), their own names for other people, and invitation
// codes, which reward the inviter and a verified new account with 5 Sparks each.
package tz.co.julio.replica.stubs.server

import java.net.URLConnection
import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.Resource
import tz.co.julio.replica.stubs.server.StubState.User

private val cardFields = arrayOf("bio", "business_type", "career", "company", "profile_status", "public_email", "job_type", "shared", "links", "banner_resource")

// A multipart form as the app's uploads send it, its body read byte for byte (ISO-8859-1): each
// field's text, and each file as {name, bytes}.
internal fun multipart(type: String, body: String): JSONObject {
    val form = JSONObject()
    body.split("--" + type.substringAfter("boundary=").trim('"')).drop(1).dropLast(1).forEach { part ->
        val head = part.substringBefore("\r\n\r\n")
        val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val name = Regex("; name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
        val file = Regex("; filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        form.put(name, if (file == null) String(value) else JSONObject().put("name", file).put("bytes", value))
    }
    return form
}

internal fun StubState.profileAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    when (route) {
        "GET personal-profile" -> return 200 to JSONObject().put("card", user.card ?: JSONObject())
        "PUT personal-profile" -> {
            val links = input.optJSONArray("links") ?: JSONArray()
            val most = if ("profile-links" in user.extras) 10 else 3
            if (links.length() > most) return 422 to message("Up to $most links.")
            if (input.optString("bio").length > 500 || cardFields.any { it != "bio" && input.opt(it) is String && input.getString(it).length > 120 }) return 422 to message("A detail is too long.")
            // The banner is one of the user's own uploads, or none.
            val banner = input.optString("banner_resource").takeIf { input.has("banner_resource") && !input.isNull("banner_resource") }
            if (banner != null && user.files.none { it.id == banner }) return 422 to message("Choose a banner you uploaded.")
            user.card = JSONObject(input, cardFields)
            return 200 to JSONObject().put("card", user.card)
        }
        "POST library/files" -> {
            val file = input.optJSONObject("file") ?: return 422 to message("Choose a file.")
            val bytes = file.get("bytes") as ByteArray
            if (bytes.isEmpty()) return 422 to message("The file is empty.")
            val name = file.getString("name")
            val resource = Resource(hex(12), name, URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream", bytes)
            user.files += resource
            return 201 to json(resource).put("scan_status", "clean")
        }
        "GET sparks/invitations" -> {
            if (user.invitation.isEmpty()) user.invitation = hex(6).uppercase()
            return 200 to JSONObject().put("code", user.invitation).put("invited", users.count { it.invitedBy == user.id }).put("redeemed", user.invitedBy != 0)
        }
        "POST sparks/invitations/redeem" -> {
            val code = input.optString("code")
            val inviter = users.firstOrNull { it.invitation.isNotEmpty() && it.invitation == code } ?: return 422 to message("This invitation code is not valid.")
            // Each account redeems one code, never its own, once its email is verified.
            if (inviter === user) return 422 to message("This is your own invitation code.")
            if (user.invitedBy != 0) return 409 to message("You have already redeemed an invitation.")
            if (!user.emailVerified) return 403 to message("Verify your email before redeeming an invitation.")
            user.invitedBy = inviter.id
            user.sparks += 5
            inviter.sparks += 5
            return 200 to JSONObject().put("ok", true).put("balance", user.sparks)
        }
    }
    // people/{id}/display-name: the user's own name for someone, which only they see.
    val parts = route.substringAfter(' ').split('/')
    if (route.startsWith("PUT ") && parts.size == 3 && parts[0] == "people" && parts[2] == "display-name") {
        val person = users.firstOrNull { it.id.toString() == parts[1] && it !== user } ?: return 404 to message("This person is not available.")
        val name = input.optString("name").trim()
        if (name.isEmpty() || name.length > 80) return 422 to message("Enter a name of up to 80 characters.")
        user.names[person.id] = name
        return 200 to JSONObject().put("id", person.id).put("name", person.name).put("display_name", name)
    }
    return null
}

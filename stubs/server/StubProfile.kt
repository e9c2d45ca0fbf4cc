// Stand-in for the app's backend, for tries and tests: the user's profile card (its banner one of the
// files they uploaded), their own names for other people, and invitation
// codes, which reward the inviter and a verified new account with 5 Sparks each.
package tz.co.julio.replica.stubs.server

import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.User

private val cardFields = arrayOf("bio", "business_type", "career", "company", "profile_status", "public_email", "job_type", "shared", "links", "banner_resource")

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
            if (banner != null && library[banner]?.first != user.id) return 422 to message("Choose a banner you uploaded.")
            user.card = JSONObject(input, cardFields)
            return 200 to JSONObject().put("card", user.card)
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

// Stand-in for the app's backend, for tries and tests: groups. A group chat's posts (with files,
// reposts, reactions and deletion by their author), their comments (replies, stickers, likes and
// reports), invitation links and the joins they make, the group tools (polls, events, topics and
// branding, managed by the group's owner), and Together: plans and decisions with revisions,
// conversions, edits and steps, deletion by the creator, the hub and the reminders' quiet hours.
package tz.co.julio.replica.stubs.server

import java.time.ZoneId
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.Conversation
import tz.co.julio.replica.stubs.server.StubState.Resource
import tz.co.julio.replica.stubs.server.StubState.User

class StubGroups {
    class Post(val id: Int, val group: String, val author: Int, val body: String, val resources: List<Resource>, val allowRepost: Boolean, val repostOf: Post?, val clientId: String) {
        val reactions = LinkedHashMap<Int, String>()
    }
    class Comment(val id: Int, val post: Int, val parent: Int?, val author: Int, val body: String, val sticker: String?, val clientId: String) {
        val likes = HashSet<Int>()
    }
    class Tool(val id: Int, val conversation: String, val kind: String, val title: String, val body: String, val options: List<String>, val endsAt: String?, val accent: String?) {
        val votes = HashMap<Int, Int>()
        val rsvps = HashMap<Int, String>()
    }
    class Plan(val id: Int, val conversation: String, var kind: String, var title: String, val creator: Int, val clientId: String) {
        var revision = 1
        var due: String? = null
        val steps = ArrayList<JSONObject>()
        var message = 0
    }
    val posts = ArrayList<Post>()
    val comments = ArrayList<Comment>()
    val reports = ArrayList<JSONObject>()
    // Invitation tokens to their group's id, and each group's recent joins {name, expires_at}.
    val invites = HashMap<String, String>()
    val joins = HashMap<String, ArrayList<JSONObject>>()
    val tools = ArrayList<Tool>()
    val plans = ArrayList<Plan>()
    // Each user's reminder settings by user id.
    val reminders = HashMap<Int, JSONObject>()
    var ids = 0
}

private val stores = WeakHashMap<StubState, StubGroups>()
val StubState.groups: StubGroups get() = synchronized(stores) { stores.getOrPut(this) { StubGroups() } }

private fun StubState.isGroup(chat: Conversation) = !(chat.title.isBlank() && chat.members.size == 2)

// The group's owner is the member who made it (the first).
private fun owner(chat: Conversation, user: User) = chat.members.firstOrNull() == user.id

/** A new invitation link's token for the group, as its owner would make one. */
fun StubState.groupInvite(chat: Conversation): String = hex(24).also { groups.invites[it] = chat.id }

/** A chat's details with the member's role and, in a group, who joined in the last hour. */
internal fun StubState.groupDetails(chat: Conversation, user: User, details: JSONObject): JSONObject {
    details.put("membership", JSONObject().put("status", "active").put("role", if (owner(chat, user)) "owner" else "member"))
    if (isGroup(chat)) details.put("recent_joins", JSONArray(groups.joins[chat.id].orEmpty().filter { it.optString("expires_at") > now().toString() }))
    return details
}

private fun StubState.json(post: StubGroups.Post, viewer: User): JSONObject = JSONObject().put("id", post.id).put("author_id", post.author)
    .put("author_name", user(post.author).name).put("body", post.body).put("resources", JSONArray(post.resources.map(::json)))
    .put("allow_repost", post.allowRepost).put("reactions_count", post.reactions.size).put("my_reaction", post.reactions[viewer.id] ?: JSONObject.NULL)
    .put("comments_count", groups.comments.count { it.post == post.id })
    .put("repost_of", post.repostOf?.let { JSONObject().put("id", it.id).put("author_name", user(it.author).name) } ?: JSONObject.NULL)

private fun StubState.json(comment: StubGroups.Comment, viewer: User, children: Boolean = true): JSONObject {
    val replies = groups.comments.filter { it.parent == comment.id }
    return JSONObject().put("id", comment.id).put("parent_id", comment.parent ?: JSONObject.NULL).put("author_name", user(comment.author).name)
        .put("body", comment.body).put("sticker_id", comment.sticker ?: JSONObject.NULL).put("likes", comment.likes.size).put("liked", viewer.id in comment.likes)
        .put("replies_count", replies.size).apply { if (children) put("replies", JSONArray(replies.take(3).map { json(it, viewer, false) })) }
}

private fun StubState.json(tool: StubGroups.Tool, viewer: User): JSONObject = JSONObject().put("id", tool.id).put("kind", tool.kind).put("title", tool.title)
    .put("body", tool.body).put("options", JSONArray(tool.options)).put("ends_at", tool.endsAt ?: JSONObject.NULL).put("accent", tool.accent ?: JSONObject.NULL)
    .put("closed", false).put("my_vote", tool.votes[viewer.id] ?: JSONObject.NULL).put("my_rsvp", tool.rsvps[viewer.id] ?: JSONObject.NULL)
    .put("counts", JSONArray(tool.votes.values.groupingBy { it }.eachCount().map { (choice, total) -> JSONObject().put("choice", choice).put("total", total) }))
    .put("rsvps", JSONObject().apply { tool.rsvps.values.groupingBy { it }.eachCount().forEach { (answer, total) -> put(answer, total) } })

private fun StubState.json(plan: StubGroups.Plan): JSONObject = JSONObject().put("id", plan.id).put("conversation_id", plan.conversation).put("kind", plan.kind)
    .put("title", plan.title).put("revision", plan.revision).put("created_by", plan.creator).put("due_at", plan.due ?: JSONObject.NULL)
    .put("steps", JSONArray(plan.steps.map { JSONObject(it.toString()) }))
    .put("status", if (plan.steps.isNotEmpty() && plan.steps.all { it.optString("state") == "done" }) "finished" else "open")
    .put("participants", JSONArray(conversations.firstOrNull { it.id == plan.conversation }?.members.orEmpty().map { JSONObject().put("name", user(it).name) }))

private fun steps(input: JSONObject, from: Int): List<JSONObject> = (0 until (input.optJSONArray("steps")?.length() ?: 0)).map { index ->
    val step = input.getJSONArray("steps").get(index)
    if (step is JSONObject) JSONObject(step.toString()).put("id", step.optInt("id", from + index)) else JSONObject().put("id", from + index).put("title", step.toString()).put("state", "open")
}

// The plan's news in its chat: the message the app keeps with the plan on it.
private fun StubState.planMessage(chat: Conversation, user: User, plan: StubGroups.Plan, text: String): JSONObject {
    val message = post(chat, user, text)
    plan.message = message.id
    return json(message).put("together_plan", json(plan))
}

internal fun StubState.groupsAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    val method = route.substringBefore(' ')
    val parts = route.substringAfter(' ').split('/')
    val store = groups
    return when {
        parts[0] == "groups" && parts.getOrNull(2) == "posts" -> {
            val chat = memberChat(parts[1], user)?.takeIf { isGroup(it) } ?: return 404 to message("This group is not available.")
            val post = parts.getOrNull(3)?.let { id -> store.posts.firstOrNull { it.id.toString() == id && it.group == chat.id } ?: return 404 to message("This post is not available.") }
            when (method + " " + parts.drop(4).joinToString("/").let { if (post == null) "" else "post/$it" }.trimEnd('/')) {
                "GET " -> {
                    // Ten posts a page, newest first; "before" is the cursor of the next page.
                    val older = store.posts.filter { it.group == chat.id && it.id < (query["before"]?.toIntOrNull() ?: Int.MAX_VALUE) }.sortedByDescending { it.id }
                    val page = older.take(10)
                    200 to JSONObject().put("posts", JSONArray(page.map { json(it, user) })).put("before", if (older.size > page.size) page.last().id else JSONObject.NULL)
                }
                "POST " -> {
                    store.posts.firstOrNull { it.clientId == input.optString("client_id") && it.author == user.id }?.let { return 201 to JSONObject().put("post", json(it, user)) }
                    val original = if (input.isNull("repost_of")) null else store.posts.firstOrNull { it.id == input.optInt("repost_of") && it.group == chat.id }
                        ?.takeIf { it.allowRepost } ?: return 422 to message("This post can't be reposted.")
                    val files = uploaded(user, input.optJSONArray("resources"))
                    val body = input.optString("body").trim()
                    if (original == null && body.isEmpty() && files.isEmpty()) return 422 to message("Write something or add a photo.")
                    val made = StubGroups.Post(++store.ids, chat.id, user.id, original?.body ?: body, original?.resources ?: files, input.optBoolean("allow_repost"), original, input.optString("client_id"))
                    store.posts += made
                    201 to JSONObject().put("post", json(made, user))
                }
                "DELETE post" -> {
                    if (post!!.author != user.id) return 403 to message("Only its author can delete this post.")
                    store.posts -= post
                    store.comments.removeAll { it.post == post.id }
                    200 to JSONObject().put("deleted", true)
                }
                "POST post/reactions" -> {
                    post!!.reactions[user.id] = input.optString("reaction")
                    200 to JSONObject().put("post", json(post, user))
                }
                "GET post/comments" -> {
                    val parent = query["parent_id"]?.toIntOrNull()
                    val level = store.comments.filter { it.post == post!!.id && it.parent == parent }
                    val older = level.filter { it.id < (query["before"]?.toIntOrNull() ?: Int.MAX_VALUE) }.sortedByDescending { it.id }
                    val page = older.take(20)
                    200 to JSONObject().put("comments", JSONArray(page.map { json(it, user) })).put("total", level.size)
                        .put("before", if (older.size > page.size) page.last().id else JSONObject.NULL)
                }
                "POST post/comments" -> {
                    store.comments.firstOrNull { it.clientId == input.optString("client_id") && it.author == user.id }?.let { return 201 to JSONObject().put("comment", json(it, user)) }
                    val parent = if (input.isNull("parent_id")) null else input.optInt("parent_id")
                    if (parent != null && store.comments.none { it.id == parent && it.post == post!!.id }) return 422 to message("That comment is no longer there.")
                    val sticker = input.optString("sticker_id").takeUnless { input.isNull("sticker_id") || it.isBlank() }
                    if (input.optString("body").isBlank() && sticker == null) return 422 to message("Write a comment first.")
                    val made = StubGroups.Comment(++store.ids, post!!.id, parent, user.id, input.optString("body").trim(), sticker, input.optString("client_id"))
                    store.comments += made
                    201 to JSONObject().put("comment", json(made, user))
                }
                else -> {
                    val comment = parts.getOrNull(5)?.let { id -> store.comments.firstOrNull { it.id.toString() == id && it.post == post?.id } } ?: return null
                    when ("$method ${parts.drop(6).joinToString("/")}") {
                        "PUT like" -> {
                            if (input.optBoolean("liked")) comment.likes += user.id else comment.likes -= user.id
                            200 to JSONObject().put("liked", user.id in comment.likes).put("likes", comment.likes.size)
                        }
                        "POST report" -> {
                            if (input.optString("reason").isBlank()) return 422 to message("Choose a reason.")
                            store.reports += JSONObject().put("comment", comment.id).put("user", user.id).put("reason", input.optString("reason"))
                            200 to JSONObject().put("reported", true)
                        }
                        else -> null
                    }
                }
            }
        }
        parts[0] == "group-invite" && parts.size == 2 -> {
            val chat = store.invites[parts[1]]?.let { id -> conversations.firstOrNull { it.id == id } } ?: return 404 to message("This invitation is no longer valid.")
            when (method) {
                "GET" -> 200 to JSONObject().put("name", chat.title).put("members_count", chat.members.size)
                "POST" -> {
                    if (user.id !in chat.members) {
                        chat.members += user.id
                        store.joins.getOrPut(chat.id) { ArrayList() } += JSONObject().put("name", user.name).put("expires_at", now().plusSeconds(3600).toString())
                    }
                    200 to JSONObject().put("conversation_id", chat.id)
                }
                else -> null
            }
        }
        parts[0] == "conversations" && parts.getOrNull(2) == "group-insights" && parts.size == 3 && method == "GET" -> {
            // Totals only, for the group's admins with the extra on: members, and messages a day for the last seven days.
            val chat = memberChat(parts[1], user) ?: return 404 to message("This conversation is not available.")
            if (!owner(chat, user)) return 403 to message("Only the group's admins see its insights.")
            if ("group-insights" !in extrasOn(user)) return 403 to message("Turn this extra on in Sparks first.")
            val today = now().atZone(java.time.ZoneOffset.UTC).toLocalDate()
            val days = (6 downTo 0).map { back -> today.minusDays(back.toLong()) }.map { day ->
                JSONObject().put("day", day.toString()).put("total", chat.messages.count { it.at.atZone(java.time.ZoneOffset.UTC).toLocalDate() == day })
            }
            200 to JSONObject().put("active_members", chat.members.size).put("messages_7_days", days.sumOf { it.getInt("total") }).put("days", JSONArray(days))
        }
        parts[0] == "conversations" && parts.getOrNull(2) == "group-tools" -> {
            val chat = memberChat(parts[1], user) ?: return 404 to message("This conversation is not available.")
            // The group events a try made for their reminders (StubPush) are listed with the tools.
            val items = { 200 to JSONObject().put("items", JSONArray(store.tools.filter { it.conversation == chat.id }.map { json(it, user) } + groupEvents.filter { it.getString("conversation_id") == chat.id }.map {
                JSONObject(it.toString()).put("my_rsvp", it.getJSONObject("rsvps").optString(user.id.toString(), "")).apply { remove("rsvps") }
            })) }
            val tool = parts.getOrNull(3)?.let { id -> store.tools.firstOrNull { it.id.toString() == id && it.conversation == chat.id } ?: return 404 to message("This tool is no longer there.") }
            when ("$method ${parts.drop(4).joinToString("/")}") {
                "GET " -> items()
                "POST " -> {
                    if (!owner(chat, user)) return 403 to message("Only the group's admins can add group tools.")
                    val kind = input.optString("kind")
                    val options = input.optJSONArray("options")?.let { array -> List(array.length()) { array.optString(it) } }.orEmpty()
                    when {
                        kind !in setOf("poll", "event", "topic", "branding") -> return 422 to message("Choose a kind of tool.")
                        input.optString("title").isBlank() -> return 422 to message("Give the tool a title.")
                        kind == "poll" && options.size < 2 -> return 422 to message("A poll needs two options or more.")
                    }
                    store.tools += StubGroups.Tool(++store.ids, chat.id, kind, input.optString("title").trim(), input.optString("body"), options,
                        input.optString("ends_at").takeUnless { input.isNull("ends_at") }, input.optString("accent").takeUnless { input.isNull("accent") })
                    items().let { 201 to it.second }
                }
                "DELETE " -> {
                    if (!owner(chat, user)) return 403 to message("Only the group's admins can remove group tools.")
                    store.tools -= tool!!
                    200 to JSONObject().put("deleted", true)
                }
                "POST vote" -> {
                    if (tool!!.kind != "poll" || input.optInt("choice", -1) !in tool.options.indices) return 422 to message("Choose one of the poll's options.")
                    tool.votes[user.id] = input.optInt("choice")
                    items()
                }
                "POST rsvp" -> {
                    if (tool!!.kind != "event" || input.optString("status") !in setOf("going", "maybe", "declined")) return 422 to message("Choose going, maybe or not going.")
                    tool.rsvps[user.id] = input.optString("status")
                    items()
                }
                else -> null
            }
        }
        parts[0] == "conversations" && parts.getOrNull(2) == "plans" -> {
            val chat = memberChat(parts[1], user) ?: return 404 to message("This conversation is not available.")
            val plan = parts.getOrNull(3)?.let { id -> store.plans.firstOrNull { it.id.toString() == id && it.conversation == chat.id } ?: return 404 to message("This Together is no longer available.") }
            // Every change names the revision it was made on; a newer one means someone changed it first.
            val stale = plan != null && method != "POST" && input.optInt("revision") != plan.revision ||
                plan != null && method == "POST" && input.optInt("source_revision") != plan.revision
            if (stale) return 409 to message("Together changed. Refresh and review it.")
            when ("$method ${parts.drop(4).joinToString("/")}") {
                "POST " -> {
                    store.plans.firstOrNull { it.clientId == input.optString("client_id") && it.creator == user.id }?.let { return 201 to JSONObject().put("message", json(chat.messages.first { m -> m.id == it.message }).put("together_plan", json(it))) }
                    if (input.optString("title").isBlank() || input.optString("kind") !in setOf("plan", "decision")) return 422 to message("Give Together a title and a kind.")
                    val made = StubGroups.Plan(++store.ids, chat.id, input.optString("kind"), input.optString("title").trim(), user.id, input.optString("client_id"))
                    made.due = input.optString("due_at").takeUnless { input.isNull("due_at") || it.isBlank() }
                    made.steps += steps(input, 1)
                    store.plans += made
                    201 to JSONObject().put("message", planMessage(chat, user, made, "Together: ${made.title}"))
                }
                "POST convert" -> {
                    plan!!.kind = "plan"
                    plan.title = input.optString("title").ifBlank { plan.title }
                    plan.steps.clear()
                    plan.steps += steps(input, 1)
                    plan.revision++
                    200 to JSONObject().put("message", planMessage(chat, user, plan, "Together: ${plan.title} is now a plan"))
                }
                "PATCH " -> {
                    when (input.optString("action")) {
                        "edit" -> {
                            plan!!.title = input.optString("title").ifBlank { plan.title }
                            plan.due = input.optString("due_at").takeUnless { input.isNull("due_at") || it.isBlank() }
                            if (input.has("steps")) { plan.steps.clear(); plan.steps += steps(input, 1) }
                        }
                        "complete_step", "reopen_step" -> plan!!.steps.firstOrNull { it.optInt("id") == input.optInt("step_id") }
                            ?.put("state", if (input.optString("action") == "complete_step") "done" else "open") ?: return 422 to message("That step is no longer there.")
                        else -> return 422 to message("Unknown change.")
                    }
                    plan!!.revision++
                    200 to JSONObject().put("message", planMessage(chat, user, plan, "Together: ${plan.title} changed"))
                }
                "DELETE " -> {
                    if (plan!!.creator != user.id) return 403 to message("Only the creator can delete Together.")
                    store.plans -= plan
                    chat.messages.firstOrNull { it.id == plan.message }?.body = "Together deleted"
                    200 to JSONObject().put("deleted", true).put("plan_id", plan.id)
                        .put("placements", JSONArray().put(JSONObject().put("conversation", chat.id).put("message_id", plan.message)))
                }
                else -> null
            }
        }
        route == "GET together" -> 200 to JSONObject().put("plans", JSONArray(store.plans.filter { plan -> memberChat(plan.conversation, user) != null }.sortedByDescending { it.id }.map { json(it) }))
            .put("reminders", store.reminders[user.id] ?: JSONObject.NULL)
        route == "PUT together/reminders" -> {
            val zone = runCatching { ZoneId.of(input.optString("timezone")) }.getOrNull()
            if (zone == null || input.optInt("quiet_start", -1) !in 0..23 || input.optInt("quiet_end", -1) !in 0..23) return 422 to message("Choose quiet hours between 0 and 23.")
            store.reminders[user.id] = JSONObject().put("enabled", input.optBoolean("enabled")).put("timezone", zone.id)
                .put("quiet_start", input.optInt("quiet_start")).put("quiet_end", input.optInt("quiet_end"))
            200 to JSONObject().put("reminders", store.reminders[user.id])
        }
        else -> null
    }
}

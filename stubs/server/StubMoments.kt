// Stand-in for the app's backend, for tries and tests: the personal feed (posts with their files, bookmarks,
// reactions, likes and comments, each shared into a chat), Moments (text, or a photo or video staged through
// a moment-media upload, with its audio; their viewers, saves, preferences, mutes and deletion), follows,
// a person's own name reset, a person's direct chat, and the unseen Moments and feed counts.
package tz.co.julio.replica.stubs.server

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import tz.co.julio.replica.stubs.server.StubState.Resource
import tz.co.julio.replica.stubs.server.StubState.User

// The audience is "followers", "everyone" or "selected" (its recipients).
class Post(val id: Int, val author: Int, val body: String, val resources: List<Resource>, val audience: String, val recipients: Set<Int>, val allowDownload: Boolean, val clientId: String, val at: Instant) {
    val bookmarks = HashSet<Int>()
    val reactions = HashMap<Int, String>()
    val comments = ArrayList<Comment>()
}
class Comment(val id: Int, val user: Int, val parent: Int?, val body: String, val clientId: String, val at: Instant) {
    val likes = HashSet<Int>()
}
// A Moment (its id 26 capitals and digits, as the app checks): "text", "photo" or "video", its file and audio, until its expiry; who opened it.
class Moment(val id: String, val user: Int, val kind: String, val caption: String, val media: Resource?, val audio: Resource?, val audience: String, val recipients: Set<Int>, var allowSave: Boolean, val settings: JSONObject, val clientId: String, val at: Instant, val expires: Instant) {
    val viewers = LinkedHashSet<Int>()
}
class Personal {
    val posts = ArrayList<Post>()
    val moments = ArrayList<Moment>()
    // (follower, followed) and (muter, muted) pairs.
    val follows = HashSet<Pair<Int, Int>>()
    val mutes = HashSet<Pair<Int, Int>>()
    var ids = 0
}

// For a try or a test: one user follows another, posts, or shares a text Moment.
fun StubState.follow(follower: User, followed: User) = synchronized(this) { personal.follows += follower.id to followed.id }
fun StubState.addPost(author: User, body: String, audience: String = "followers"): Post = synchronized(this) {
    Post(++personal.ids, author.id, body, emptyList(), audience, emptySet(), true, hex(8), now()).also { personal.posts += it }
}
fun StubState.addMoment(author: User, caption: String, hours: Long = 24): Moment = synchronized(this) {
    Moment(hex(13).uppercase(), author.id, "text", caption, null, null, "followers", emptySet(), false, JSONObject(), hex(8), now(), now().plusSeconds(hours * 3600)).also { personal.moments += it }
}

private fun StubState.sees(viewer: User, author: Int, audience: String, recipients: Set<Int>) =
    author == viewer.id || audience == "everyone" || (audience == "followers" && (viewer.id to author) in personal.follows) || (audience == "selected" && viewer.id in recipients)

private fun StubState.person(viewer: User, id: Int) = user(id).let { person ->
    JSONObject().put("id", person.id).put("name", person.name).put("username", person.username).put("avatar_url", person.photo?.let { "/api/mobile/v1/avatars/${person.id}" } ?: JSONObject.NULL)
        .put("following", (viewer.id to person.id) in personal.follows).put("followers_count", personal.follows.count { it.second == person.id })
        .put("display_name", viewer.names[person.id] ?: JSONObject.NULL)
}

private fun StubState.json(post: Post, viewer: User): JSONObject = JSONObject().put("id", post.id).put("author_id", post.author).put("author", person(viewer, post.author))
    .put("body", post.body).put("created_at", post.at.toString()).put("audience", post.audience).put("allow_download", post.allowDownload)
    .put("resources", JSONArray(post.resources.map { json(it).put("preview_url", "/api/mobile/v1/feed/posts/${post.id}/media/${it.id}").put("download_path", "feed/posts/${post.id}/media/${it.id}") }))
    .put("likes", post.reactions.size).put("liked_by_me", viewer.id in post.reactions).put("viewer_reaction", post.reactions[viewer.id] ?: JSONObject.NULL)
    .put("bookmarked", viewer.id in post.bookmarks).put("comments", post.comments.count { it.parent == null }).put("following", (viewer.id to post.author) in personal.follows)

private fun StubState.json(comment: Comment, viewer: User): JSONObject = JSONObject().put("id", comment.id).put("user_id", comment.user).put("name", user(comment.user).name)
    .put("body", comment.body).put("parent_id", comment.parent ?: JSONObject.NULL).put("created_at", comment.at.toString())
    .put("likes", comment.likes.size).put("liked_by_me", viewer.id in comment.likes)

private fun StubState.json(moment: Moment, viewer: User): JSONObject = JSONObject().put("id", moment.id).put("user_id", moment.user).put("name", user(moment.user).name)
    .put("avatar_url", person(viewer, moment.user).get("avatar_url")).put("kind", moment.kind).put("caption", moment.caption)
    .put("created_at", moment.at.toString()).put("expires_at", moment.expires.toString()).put("allow_save", moment.allowSave).put("official", false)
    .put("seen", viewer.id in moment.viewers).apply {
        moment.media?.let { put("media_url", "/api/mobile/v1/moments/${moment.id}/media").put("media_version", it.id).put("mime_type", it.mime) }
        moment.settings.keys().forEach { put(it, moment.settings.get(it)) }
    }

private fun StubState.feedPosts(user: User, filter: String, author: Int?) = personal.posts.filter { sees(user, it.author, it.audience, it.recipients) }.filter {
    when {
        author != null -> it.author == author
        filter == "saved" -> user.id in it.bookmarks
        else -> (it.author == user.id || (user.id to it.author) in personal.follows) && (filter != "media" || it.resources.isNotEmpty())
    }
}.sortedByDescending { it.id }

private fun StubState.activeMoments(user: User) = personal.moments.filter {
    it.expires > now() && sees(user, it.user, it.audience, it.recipients) && (user.id to it.user) !in personal.mutes
}

// A shared post or Moment, as a message in one of the user's chats.
private fun StubState.share(user: User, input: JSONObject, body: String, reference: JSONObject): Pair<Int, JSONObject> {
    val chat = memberChat(input.optString("conversation_id"), user) ?: return 404 to message("This conversation is not available.")
    post(chat, user, body).reference = reference
    return 200 to JSONObject().put("ok", true)
}

internal fun StubState.momentsAnswer(route: String, user: User, input: JSONObject, query: Map<String, String>): Pair<Int, JSONObject>? {
    val method = route.substringBefore(' ')
    val parts = route.substringAfter(' ').split('/')
    when (route) {
        "GET feed" -> {
            val posts = feedPosts(user, query["filter"] ?: "all", query["author"]?.toIntOrNull()).filter { post -> query["before"]?.toIntOrNull()?.let { post.id < it } ?: true }
            val page = posts.take(20)
            return 200 to JSONObject().put("posts", JSONArray(page.map { json(it, user) })).put("before", if (posts.size > page.size) page.last().id else JSONObject.NULL)
        }
        "POST feed/posts" -> {
            personal.posts.firstOrNull { it.author == user.id && it.clientId == input.optString("client_id") }?.let { return 200 to JSONObject().put("post", json(it, user)) }
            val ids = input.optJSONArray("resources") ?: JSONArray()
            val files = uploaded(user, ids)
            if (files.size != ids.length()) return 422 to message("Choose media you uploaded.")
            val body = input.optString("body").trim()
            if (body.isEmpty() && files.isEmpty()) return 422 to message("Write something or add media.")
            val recipients = input.optJSONArray("recipients")?.let { array -> List(array.length()) { array.getInt(it) }.toSet() }.orEmpty()
            val post = Post(++personal.ids, user.id, body, files, input.optString("audience", "followers"), recipients, input.optBoolean("allow_download"), input.optString("client_id"), now())
            personal.posts += post
            return 201 to JSONObject().put("post", json(post, user))
        }
        "GET moments" -> {
            val author = query["author"]?.toIntOrNull()
            return 200 to JSONObject().put("items", JSONArray(activeMoments(user).filter { author == null || it.user == author }.sortedByDescending { it.at }.map { json(it, user) }))
        }
        "POST moments" -> {
            if (input.optString("caption").isBlank()) return 422 to message("Write your update.")
            return 201 to JSONObject().put("moment", json(newMoment(user, input, "text", null, null), user))
        }
        "GET updates/counts" -> {
            val after = query["feed_after"]?.toIntOrNull() ?: 0
            val moments = activeMoments(user).count { it.user != user.id && user.id !in it.viewers }
            return 200 to JSONObject().put("moments", moments).put("feed", feedPosts(user, "all", null).count { it.author != user.id && it.id > after })
        }
    }
    // A staged moment-media upload becomes a photo or video Moment: its first file, with any audio.
    if (method == "POST" && parts.size == 4 && parts[0] == "media" && parts[1] == "uploads" && parts[3] == "publish") {
        val upload = uploads[parts[2]]?.takeIf { it.owner == user.id && it.key.startsWith("moment-media ") } ?: return 404 to message("This upload is no longer available.")
        val result = upload.result ?: return 422 to message("The upload is incomplete.")
        personal.moments.firstOrNull { it.user == user.id && it.clientId == input.optString("client_id") }?.let { return 200 to JSONObject().put("moment", json(it, user)) }
        val media = library.getValue(result.getJSONObject("resource").getString("id")).second
        val audio = upload.files.drop(1).firstOrNull()?.let { file -> upload.chunks[file.getString("field")]?.let { chunks -> Resource(hex(12), file.getString("name"), "audio/mp4", chunks.toSortedMap().values.fold(ByteArray(0)) { all, chunk -> all + chunk }) } }
        return 201 to JSONObject().put("moment", json(newMoment(user, input, if (media.mime.startsWith("video/") || media.title.endsWith(".mp4")) "video" else "photo", media, audio), user))
    }
    if (parts[0] == "feed" && parts.getOrNull(1) == "posts" && parts.size >= 3) {
        val post = personal.posts.firstOrNull { it.id.toString() == parts[2] && sees(user, it.author, it.audience, it.recipients) } ?: return 404 to message("This post is not available.")
        val rest = parts.drop(3).joinToString("/")
        val cid = parts.getOrNull(4)
        val comment = post.comments.firstOrNull { it.id.toString() == cid }
        return when {
            method == "GET" && rest == "" -> 200 to JSONObject().put("post", json(post, user))
            rest == "bookmark" && method in setOf("PUT", "POST") -> {
                if (input.optBoolean("saved")) post.bookmarks += user.id else post.bookmarks -= user.id
                200 to JSONObject().put("post", json(post, user))
            }
            method == "PUT" && rest == "reaction" -> {
                val reaction = input.optString("reaction").takeIf { input.has("reaction") && !input.isNull("reaction") }
                if (reaction == null) post.reactions -= user.id else post.reactions[user.id] = reaction
                200 to JSONObject().put("post", json(post, user))
            }
            method == "POST" && rest == "like" -> {
                if (post.reactions.remove(user.id) == null) post.reactions[user.id] = "love"
                200 to JSONObject().put("likes", post.reactions.size).put("liked_by_me", user.id in post.reactions)
            }
            method == "POST" && rest == "share" -> share(user, input, "Shared a post", JSONObject().put("personal_post_reference", post.id))
            method == "GET" && parts.size == 5 && parts[3] == "media" -> post.resources.firstOrNull { it.id == parts[4] }?.let { 200 to fileAnswer(it.bytes, it.mime) } ?: (404 to message("This file is not available."))
            method == "GET" && rest == "comments" -> {
                val parent = query["parent_id"]?.toIntOrNull()
                val listed = post.comments.filter { it.parent == parent && (query["before"]?.toIntOrNull()?.let { before -> it.id < before } ?: true) }.sortedByDescending { it.id }
                val page = listed.take(20)
                200 to JSONObject().put("comments", JSONArray(page.map { json(it, user) })).put("before", if (listed.size > page.size) page.last().id else JSONObject.NULL)
            }
            method == "POST" && rest == "comments" -> {
                post.comments.firstOrNull { it.user == user.id && it.clientId == input.optString("client_request_id") }?.let { return 200 to JSONObject().put("comment", json(it, user)) }
                val body = input.optString("body").trim()
                if (body.isEmpty() || body.length > 2000) return 422 to message("Write a comment of up to 2000 characters.")
                val parent = input.optInt("parent_id").takeIf { it > 0 }
                if (parent != null && post.comments.none { it.id == parent }) return 404 to message("This comment is not available.")
                val created = Comment(++personal.ids, user.id, parent, body, input.optString("client_request_id"), now())
                post.comments += created
                201 to JSONObject().put("comment", json(created, user))
            }
            comment == null -> 404 to message("This comment is not available.")
            method == "POST" && parts.size == 6 && parts[5] == "like" -> {
                if (!comment.likes.remove(user.id)) comment.likes += user.id
                200 to JSONObject().put("likes", comment.likes.size).put("liked_by_me", user.id in comment.likes)
            }
            method == "DELETE" && parts.size == 5 -> {
                if (comment.user != user.id) return 403 to message("Only its author can delete this comment.")
                post.comments.removeIf { it === comment || it.parent == comment.id }
                200 to JSONObject().put("ok", true)
            }
            else -> null
        }
    }
    if (parts[0] == "moments" && parts.size >= 2) {
        val moment = personal.moments.firstOrNull { it.id == parts[1] && it.expires > now() && sees(user, it.user, it.audience, it.recipients) } ?: return 404 to message("This Moment has expired or was removed.")
        val own = moment.user == user.id
        return when (method + " " + parts.drop(2).joinToString("/")) {
            // Opening a Moment or its file counts its viewer.
            "GET " -> { if (!own) moment.viewers += user.id; 200 to JSONObject().put("moment", json(moment, user)) }
            "GET media" -> { if (!own) moment.viewers += user.id; moment.media?.let { 200 to fileAnswer(it.bytes, it.mime) } ?: (404 to message("This Moment has no media.")) }
            "GET viewers" -> if (!own) 403 to message("Only its owner sees who viewed it.") else
                200 to JSONObject().put("viewers", JSONArray(moment.viewers.map { id -> user(id).let { JSONObject().put("id", it.id).put("name", it.name).put("username", it.username) } }))
            "GET download" -> if (!own && !moment.allowSave) 403 to message("Saving is off for this Moment.") else
                200 to fileAnswer(moment.media?.bytes ?: moment.caption.toByteArray(), moment.media?.mime ?: "text/plain")
            "PATCH preferences" -> if (!own) 403 to message("This Moment is not yours.") else {
                moment.allowSave = input.optBoolean("allow_save")
                200 to JSONObject().put("moment", json(moment, user))
            }
            "DELETE " -> if (!own) 403 to message("This Moment is not yours.") else { personal.moments -= moment; 200 to JSONObject().put("ok", true) }
            "POST share" -> share(user, input, "Shared a Moment by ${user(moment.user).name}", JSONObject().put("moment_reference", JSONObject().put("id", moment.id)))
            else -> null
        }
    }
    if (parts[0] == "people" && parts.size >= 2) {
        val person = users.firstOrNull { it.id.toString() == parts[1] } ?: return 404 to message("This person is not available.")
        return when (method + " " + parts.drop(2).joinToString("/")) {
            "GET " -> 200 to JSONObject().put("person", person(user, person.id))
            "POST follow", "DELETE follow" -> {
                if (person === user) return 422 to message("You can't follow yourself.")
                if (method == "POST") personal.follows += user.id to person.id else personal.follows -= user.id to person.id
                200 to person(user, person.id)
            }
            "POST moment-mute" -> { personal.mutes += user.id to person.id; 200 to JSONObject().put("ok", true) }
            // Their direct chat with the user, the one already there if any (none with oneself).
            "POST message" -> create(user, JSONObject().put("contact_ids", JSONArray().put(person.id)))
            "DELETE display-name" -> { user.names -= person.id; 200 to person(user, person.id) }
            else -> null
        }
    }
    return null
}

private fun StubState.newMoment(user: User, input: JSONObject, kind: String, media: Resource?, audio: Resource?): Moment {
    personal.moments.firstOrNull { it.user == user.id && it.clientId == input.optString("client_id") }?.let { return it }
    val recipients = input.optJSONArray("recipients")?.let { array -> List(array.length()) { array.getInt(it) }.toSet() }.orEmpty()
    val settings = JSONObject(input, arrayOf("background", "typeface", "allow_reactions"))
    val hours = input.optLong("lifespan_hours", 24).coerceIn(1, 48)
    return Moment(hex(13).uppercase(), user.id, kind, input.optString("caption").trim(), media, audio, input.optString("audience", "followers"), recipients,
        input.optBoolean("allow_save"), settings, input.optString("client_id"), now(), now().plusSeconds(hours * 3600)).also { personal.moments += it }
}

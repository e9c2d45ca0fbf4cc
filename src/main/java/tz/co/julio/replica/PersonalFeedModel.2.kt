/*
 * Keeps a per-user personal feed in a StateFlow, loading pages from the "feed" endpoint and
 * mirroring each result into a history cache keyed by filter and author. The session user id and
 * token are captured at construction, and results are dropped whenever current() finds that they
 * no longer match or the client is locked. A revision counter, bumped by select, lets in-flight
 * loads discard results that belong to an earlier selection. Two collectors on the inbox state
 * clear the feed when the session stops matching and reload it when the connection becomes READY.
 * change, replace, refreshOne and remove patch single posts in the list, matched by their "id".
 */
package tz.co.julio.replica

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal class PersonalFeedModel(
    private val inbox: InboxModel
) : ViewModel() {
    /**
     * owner and credential are fixed snapshots of the session; current() compares the live session
     * against them.
     */
    private val owner = inbox.app.session.userId
    private val credential = inbox.app.session.token
    private val mutable = MutableStateFlow(PersonalFeedState())
    val state: StateFlow<PersonalFeedState> = mutable.asStateFlow()
    /**
     * Incremented by select; each load captures it and discards its result if it has moved on.
     */
    private var revision = 0
    /**
     * The last connection value seen, so the collector below can spot a transition into READY.
     */
    private var connection = BackendConnection.UNKNOWN

    init {
        viewModelScope.launch {
            // Clears the feed when the inbox user id differs from owner, the app is locked, or the
            // token changed; distinctUntilChanged makes this fire once per flip, and only the
            // locked side acts.
            inbox.state
                .map { current ->
                    current.user?.optInt("id") != owner ||
                        current.appLocked ||
                        inbox.app.session.token != credential
                }
                .distinctUntilChanged()
                .collect { locked ->
                    if (locked) mutable.value = PersonalFeedState()
                }
        }
        // Only a change into READY triggers a reload: UNKNOWN to READY loads, while a repeated
        // READY is filtered out.
        viewModelScope.launch {
            inbox.state.map { it.connection }
                .distinctUntilChanged()
                .collect { updated ->
                    val previous = connection
                    connection = updated
                    if (
                        updated == BackendConnection.READY &&
                        previous != BackendConnection.READY &&
                        current()
                    ) {
                        load()
                    }
                }
        }
    }

    /**
     * Reselecting the same filter and author keeps the list and reloads only if it is empty; a new
     * selection resets to an empty state first.
     */
    fun select(filter: String = "all", author: Int? = null) {
        if (mutable.value.filter == filter && mutable.value.author == author) {
            if (mutable.value.posts.isEmpty()) load()
            return
        }
        revision += 1
        mutable.value = PersonalFeedState(filter = filter, author = author)
        load()
    }

    fun load(older: Boolean = false) {
        // The loading flag set below blocks overlapping loads, and an older page needs a before
        // cursor.
        if (mutable.value.loading || !current()) return
        val request = mutable.value
        val sequence = revision
        if (older && request.before == null) return
        mutable.value = request.copy(loading = true, error = null)
        viewModelScope.launch {
            // Example: filter "all" with author 7 gives "personal-feed:all:author:7"; with no
            // author it gives "personal-feed:all".
            val key = "personal-feed:${request.filter}${request.author?.let { ":author:$it" }.orEmpty()}"
            // On a first load with no posts, cached posts are shown before the network answers;
            // session and revision are re-checked after the read.
            if (!older && request.posts.isEmpty()) {
                val cached = inbox.app.history.read(key, owner)
                if (!current() || revision != sequence) return@launch
                val posts = cached?.optJSONArray("posts")?.let(::objects)
                if (cached != null && posts != null) {
                    mutable.value = mutable.value.copy(
                        posts = posts,
                        before = cached.optInt("before").takeIf { it > 0 }
                    )
                }
            }
            try {
                // Example query: "filter=all&author=7&before=123", where before is added only for
                // older pages.
                val query = buildList {
                    add("filter=${request.filter}")
                    request.author?.let { add("author=$it") }
                    if (older) request.before?.let { add("before=$it") }
                }.joinToString("&")
                val response = inbox.api.call("feed?$query", credential = credential)
                // Drops the response if the session, revision, filter or author changed while the
                // call ran.
                if (!current() || revision != sequence || mutable.value.filter != request.filter || mutable.value.author != request.author) return@launch
                val incoming = response.optJSONArray("posts")?.let(::objects).orEmpty()
                // Older pages are appended and deduplicated by id, keeping the first copy, then
                // capped at 200; a fresh load replaces the list.
                val posts = if (older) {
                    (request.posts + incoming).distinctBy { it.optInt("id") }.take(200)
                } else {
                    incoming
                }
                // The cursor survives only when positive and the list is under 200: 190 posts plus
                // 20 new ones cap at 200, so before becomes null and paging stops.
                val before = response.optInt("before").takeIf { it > 0 && posts.size < 200 }
                mutable.value = mutable.value.copy(
                    posts = posts,
                    before = before,
                    loading = false
                )
                inbox.app.history.save(
                    key,
                    json("posts" to JSONArray(posts), "before" to before),
                    owner
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine can be cancelled normally.
                throw error
            } catch (error: Exception) {
                if (!current() || revision != sequence) return@launch
                // If UpdateCache.mayRetain rejects the error, the list and its cache entry are
                // emptied; no error is shown only when posts were kept.
                val keep = UpdateCache.mayRetain(error)
                val retained = if (keep) mutable.value.posts else emptyList()
                if (!keep) inbox.app.history.save(key, JSONObject(), owner)
                if (current() && revision == sequence) {
                    mutable.value = mutable.value.copy(
                        posts = retained,
                        loading = false,
                        error = if (keep && retained.isNotEmpty()) null else userMessage(error)
                    )
                }
            }
        }
    }

    fun change(post: JSONObject, action: String, value: Any) {
        if (!current()) return
        val identifier = post.optInt("id")
        // previous is an independent copy made by a JSON string round-trip, used for rollback;
        // "bookmark" sets bookmarked, and any other action sets viewer_reaction.
        val previous = JSONObject(post.toString())
        val optimistic = JSONObject(post.toString()).put(
            if (action == "bookmark") "bookmarked" else "viewer_reaction",
            value
        )
        mutable.value = mutable.value.copy(posts = mutable.value.posts.map {
            if (it.optInt("id") == identifier) optimistic else it
        })
        viewModelScope.launch {
            try {
                val result = inbox.api.call(
                    "feed/posts/$identifier/${if (action == "bookmark") "bookmark" else "reaction"}",
                    "PUT",
                    json(if (action == "bookmark") "saved" to value else "reaction" to value),
                    credential = credential
                )
                if (!current()) return@launch
                // The server's copy replaces the optimistic post when returned; otherwise the
                // optimistic one stays.
                result.optJSONObject("post")?.let { updated ->
                    mutable.value = mutable.value.copy(posts = mutable.value.posts.map {
                        if (it.optInt("id") == identifier) updated else it
                    })
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // On failure the pre-change post is restored and the error is shown.
                if (current()) mutable.value = mutable.value.copy(
                    posts = mutable.value.posts.map {
                        if (it.optInt("id") == identifier) previous else it
                    },
                    error = userMessage(error)
                )
            }
        }
    }

    /**
     * Swaps in the post with the same id; a post not in the list is ignored.
     */
    fun replace(post: JSONObject) {
        if (current()) mutable.value = mutable.value.copy(
            posts = mutable.value.posts.map {
                if (it.optInt("id") == post.optInt("id")) post else it
            }
        )
    }

    fun refreshOne(id: Int) {
        if (id <= 0 || !current()) return
        viewModelScope.launch {
            // Waits 150 ms before fetching the post.
            delay(150)
            try {
                val post = inbox.api.call(
                    "feed/posts/$id",
                    credential = credential
                ).getJSONObject("post")
                if (!current()) return@launch
                val current = mutable.value
                // Example: with filter "all" and no author, a post by owner that is not followed
                // still belongs.
                val belongs = when {
                    current.author != null -> post.optInt("author_id") == current.author
                    current.filter == "saved" -> post.optBoolean("bookmarked")
                    post.optBoolean("following") -> true
                    post.optInt("author_id") == owner -> true
                    else -> false
                }
                // The "media" filter also requires UpdateCache.hasMedia.
                val visible = belongs && (current.filter != "media" || UpdateCache.hasMedia(post))
                if (visible) {
                    // Inserts or replaces the post, sorts by id descending and caps the list at
                    // 200.
                    mutable.value = current.copy(
                        posts = (
                            listOf(post) +
                                current.posts.filter { it.optInt("id") != id }
                            ).sortedByDescending { it.optInt("id") }.take(200)
                    )
                } else {
                    remove(id)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: ApiFailure) {
                // 403, 404 and 410 mean the post is gone for this user, so it is removed; other
                // failures are ignored.
                if (error.status in setOf(403, 404, 410)) remove(id)
            } catch (error: Exception) {
                // Other failures leave the feed unchanged.
            }
        }
    }

    fun remove(id: Int) {
        if (!current()) return
        mutable.value = mutable.value.copy(
            posts = mutable.value.posts.filter { it.optInt("id") != id }
        )
        // This snapshot is written to the cache, so the saved list matches this removal even if
        // the state changes before the coroutine runs.
        val posts = mutable.value
        viewModelScope.launch {
            if (current()) inbox.app.history.forgetFeedPost(id, owner)
            if (current()) inbox.app.history.save(
                "personal-feed:${posts.filter}${posts.author?.let { ":author:$it" }.orEmpty()}",
                json("posts" to JSONArray(posts.posts), "before" to posts.before),
                owner
            )
        }
    }

    /**
     * True only while the session user and token equal the constructor snapshots and the client is
     * not locked.
     */
    private fun current() =
        inbox.app.session.userId == owner &&
            inbox.app.session.token == credential &&
            !inbox.app.session.clientLocked
}

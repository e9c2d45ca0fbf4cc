package tz.co.julio.replica

import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

private suspend fun InboxModel.open(id: String, topic: Int? = null, topicTitle: String? = null) {
        if (id.startsWith("business:")) {
            // A suffix that is not a UUID is ignored, but the method still returns.
            id.removePrefix("business:").takeIf { runCatching { UUID.fromString(it) }.isSuccess }
                ?.let { thread -> back(); setBusinessDestination(BusinessDestination(businessThreadId = thread)) }
            return
        }
        // Each open() takes a new generation so that later steps can tell whether a newer open()
        // has replaced it.
        threadGeneration += 1
        val generation = threadGeneration
        if (mutable.value.active != id || topic != null) {
            typingExpiry?.cancel()
            mutable.update { it.copy(
                typingName = null,
                topicMessages = emptyList(),
                threadTopicId = topic,
                threadTopicTitle = topicTitle
            ) }
        }
        if (mutable.value.active != id) {
            cancelAttachmentUpload()
            groupChatView = null
        }
        // Cleared while loading; it is set again only when the app is in the foreground and this
        // thread is visible.
        app.setActiveConversation(null)
        val cached = app.history.read("thread:$id")
        // Open on the newest page of at most 50 messages.
        historyWindow.value = Long.MAX_VALUE to 50
        mutable.update {
            it.copy(
                messages = cached?.optJSONArray("messages")?.objects().orEmpty() + app.history.optimistic(id),
                active = id,
                threadDetail = cached?.optJSONObject("thread"),
                reply = null,
                loadingOlder = false,
                hasOlder = cached?.optBoolean("has_local_older") == true ||
                    cached?.optJSONObject("thread")?.optBoolean("_history_complete") == false,
                // A failed draft is only restored for the user who wrote it.
                failedDraft = failedDrafts[id]?.takeIf { draft -> draft.user == it.user?.optInt("id") }
            )
        }
        observeHistory(id)
        // When offline with a stored copy, the network is skipped unless the client is locked.
        if (mutable.value.offline && cached != null && !app.session.clientLocked) return
        val detail: JSONObject
        try {
            detail = api.call("conversations/$id")
        }
        catch (failure: java.io.IOException) {
            val missing = app.history.read("thread:$id")
            // The stored copy is used only for plain I/O failures when a stored copy exists and
            // the client is unlocked; API errors are always rethrown.
            if (failure is ApiFailure || missing == null || app.session.clientLocked) {
                // 403, 404 and 423 drop the stored conversation and leave the thread before
                // rethrowing.
                if (failure is ApiFailure && failure.status in listOf(403, 404, 423)) {
                    app.history.forgetConversation(id)
                    back()
                }
                throw failure
            }
            // Fall back to the stored copy of the conversation.
            mutable.update { it.copy(
                threadDetail = missing.optJSONObject("thread"),
                messages = missing.optJSONArray("messages")?.objects().orEmpty() + app.history.optimistic(id),
                stale = true
            ) }
            return
        }
        val page = if (detail.getJSONObject("membership").getString("status") == "active")
            threadRequest(id, "conversations/$id/messages?limit=10")
        else JSONObject()
        val messages = page.optJSONArray("messages")?.objects().orEmpty()
        // Another open() may have started while the requests were suspended; the generation check
        // drops this stale result.
        if (generation != threadGeneration) return
        val active = detail.getJSONObject("membership").getString("status") == "active"
        if (!active) {
            historyObserver?.cancel()
            app.history.forgetConversation(id)
            mutable.update { it.copy(threadDetail = detail, messages = emptyList(), stale = false, hasOlder = false) }
            return
        }
        // Carry the stored change cursor and version over to the fresh details.
        cached?.optJSONObject("thread")?.optString("_changes_cursor")
            ?.takeIf { it.isNotBlank() && it != "null" }
            ?.let { detail.put("_changes_cursor", it) }
        detail.put(
            "_changes_version",
            cached?.optJSONObject("thread")?.optLong("_changes_version") ?: 0L
        )
        // History stays complete once stored as complete, even if this page reports more.
        detail.put(
            "_history_complete",
            !page.optBoolean("has_more") || cached?.optJSONObject("thread")
                ?.optBoolean("_history_complete") == true
        )
        // Locked memberships are never written to local history.
        if (detail.optJSONObject("membership")?.optBoolean("locked") != true && messages.isNotEmpty()) {
            app.history.applyPage(
                id,
                detail,
                messages,
                range = page.optLong("range_start", messages.minOf { it.optLong("sequence") }) to
                    page.optLong("range_end", messages.maxOf { it.optLong("sequence") })
            )
        }
        // Cached messages older than the fetched page stay in front of it.
        val merged = (cached?.optJSONArray("messages")?.objects().orEmpty()
            .filter { it.optInt("sequence") < (messages.minOfOrNull { message -> message.optInt("sequence") } ?: 0) } + messages)
            .takeLast(50)
        // The user may have switched conversations during the fetch; if so, the result is not
        // applied.
        if (mutable.value.active != id) return
        mutable.update { it.copy(
            threadDetail = detail,
            messages = merged + app.history.optimistic(id),
            stale = false,
            hasOlder = page.optBoolean("has_more")
        ) }
        app.setActiveConversation(if (app.foreground && messagesVisible(id)) id else null)
        if (detail.optJSONObject("membership")?.optBoolean("locked") != true) {
            app.history.save("thread:$id", json("thread" to detail, "messages" to JSONArray(merged)))
            refreshRoster(id)
        }
        acknowledge(id)
        Alerts.clear(app, id)
    }

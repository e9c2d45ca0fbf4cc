/*
 * Holds the inbox screen's whole state as one immutable value, whose defaults describe a fresh
 * state: no user, nothing loading, empty lists, zero counts, an unknown backend connection and the
 * "auto" audio profile. Because these are data classes, a changed state can be built with copy,
 * and equality compares every field in turn.
 */
package tz.co.julio.replica

import org.json.JSONObject

/**
 * Equality and hashCode cover every property. The org.json JSONObject fields don't override
 * equals, so two states holding separate objects with the same content still compare unequal,
 * while lists and maps compare by content. Each nullable field defaults to null, and
 * fadeExitRevision starts at 0.
 */
data class InboxState(
    val user: JSONObject? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val challenge: String? = null,
    val fieldErrors: Map<String, String> = emptyMap(),
    val verificationRequired: Boolean = false,
    val conversations: List<JSONObject> = emptyList(),
    val inboxReady: Boolean = false,
    val active: String? = null,
    val thread: JSONObject? = null,
    val messages: List<JSONObject> = emptyList(),
    val incoming: JSONObject? = null,
    val unread: Int = 0,
    val appLocked: Boolean = false,
    val appLockEnabled: Boolean = false,
    val pushReady: Boolean = false,
    val pushRegistered: Boolean = false,
    val dark: Boolean = false,
    val typing: String? = null,
    val attachment: JSONObject? = null,
    val deletion: JSONObject? = null,
    val failedDraft: FailedDraft? = null,
    val offline: Boolean = false,
    val googleEnabled: Boolean = false,
    val audioProfile: String = "auto",
    val connection: BackendConnection = BackendConnection.UNKNOWN,
    val account: JSONObject? = null,
    val notice: String? = null,
    val securityResult: JSONObject? = null,
    val revealed: Boolean = false,
    val waitingRoom: JSONObject? = null,
    val historyLoading: Boolean = false,
    val historyMore: Boolean = false,
    val inboxBadge: Int = 0,
    val groupsBadge: Int = 0,
    val extras: JSONObject? = null,
    // The server asks this account for its Ciao Pro subscription before anything else (ProAccessScreen).
    val proRequired: Boolean = false,
    val connections: JSONObject? = null,
    val album: List<JSONObject> = emptyList(),
    val topic: Int? = null,
    val topicTitle: String? = null,
    val reactionBurst: String? = null,
    val fadeExitRevision: Long = 0,
    val stale: Boolean = false,
    val topicMessages: List<JSONObject> = emptyList(),
    val reply: JSONObject? = null,
    // A passing status line, cleared after a few seconds.
    val statusMessage: String? = null,
    // Sparks capability runs still being prepared, by their run id.
    val creatingServices: List<CreatingService> = emptyList(),
)

/**
 * Equality rests on the run id alone, so two entries with the same id compare equal.
 */
data class CreatingService(val id: String)

/*
 * Immutable snapshot of one call's state; every field has a default, so CallState() describes an
 * unconnected video call titled Call, with no peers.
 */
package tz.co.julio.replica

import io.livekit.android.room.participant.Participant

/**
 * As a data class, it is updated with copy(...), which keeps every field not named.
 */
data class CallState(
    val roomId: String? = null,
    val title: String = "Call",
    val connected: Boolean = false,
    val mic: Boolean = false,
    val camera: Boolean = false,
    val peers: List<Participant> = emptyList(),
    val tick: Long = 0L,
    val error: String? = null,
    val inviteUrl: String? = null,
    val effect: String = "original",
    val effectsPaused: Boolean = false,
    val sharing: Boolean = false,
    val kind: String = "video",
    val startedElapsed: Long = 0L,
    val avatarUrl: String? = null,
)

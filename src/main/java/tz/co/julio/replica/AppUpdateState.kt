/*
 * Holds one immutable snapshot of an app update's checking, dialog and download status as plain
 * values.
 */
package tz.co.julio.replica

/**
 * The defaults give the idle state: no release, no error, zero progress and byte counts, and every
 * flag false.
 */
data class AppUpdateState(
    val release: AppRelease? = null,
    val checking: Boolean = false,
    val dialog: Boolean = false,
    val notes: Boolean = false,
    val phase: String = "idle",
    val progress: Float = 0f,
    val downloaded: Long = 0L,
    val error: String? = null,
    val current: Boolean = false,
    val transferBytes: Long = 0L,
    val delta: Boolean = false,
    val fallback: Boolean = false,
)

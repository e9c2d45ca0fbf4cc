/*
 * Immutable value for one stored media item; pinned defaults to false.
 */
package tz.co.julio.replica

data class RetainedMediaRecord(
    val owner: Int,
    val key: String,
    val folder: String,
    val mime: String,
    val size: Long,
    val accessed: Long,
    val pinned: Boolean = false
)

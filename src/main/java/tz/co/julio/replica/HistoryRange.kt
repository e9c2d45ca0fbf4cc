/*
 * Holds one owner's conversation with start and end bounds as Long values.
 */
package tz.co.julio.replica

data class HistoryRange(
    val owner: Int,
    val conversation: String,
    val start: Long,
    val end: Long
)

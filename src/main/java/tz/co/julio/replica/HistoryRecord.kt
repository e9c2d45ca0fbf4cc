/*
 * Pairs an owner and a string key with a raw byte payload.
 */
package tz.co.julio.replica

data class HistoryRecord(
    val owner: Int,
    val key: String,
    val payload: ByteArray
)

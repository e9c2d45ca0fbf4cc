/*
 * Holds one stored message with its owner, conversation, ids and payload bytes.
 */
package tz.co.julio.replica

data class MessageRecord(
    val owner: Int,
    val conversation: String,
    val serverId: Int,
    val sequence: Long,
    val payload: ByteArray,
    val changeVersion: Long = 0,
)

/*
 * Holds one outbound payload for an owner and conversation, with its attempt and error state.
 */
package tz.co.julio.replica

data class OutboxRecord(
    val position: Long = 0,
    val owner: Int,
    val client: String,
    val conversation: String,
    val payload: ByteArray,
    val state: String = "queued",
    val attempts: Int = 0,
    val nextAttempt: Long = 0,
    val errorCode: String? = null
)

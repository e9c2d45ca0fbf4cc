/*
 * Holds one stored message: payload bytes, pending flag, sequence, position and state.
 */
package tz.co.julio.replica

data class LocalMessageRow(
    val payload: ByteArray,
    val pending: Boolean,
    val sequence: Long,
    val position: Long,
    val state: String,
)

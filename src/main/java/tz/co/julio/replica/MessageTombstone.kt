/*
 * Identifies a message by owner, conversation and server id, without a payload.
 */
package tz.co.julio.replica

data class MessageTombstone(val owner: Int, val conversation: String, val serverId: Int)

/*
 * Allows reading only direct messages, or group messages when group chat is visible.
 */
package tz.co.julio.replica

internal fun messageReadAllowed(type: String?, groupChatVisible: Boolean): Boolean =
    type == "direct" || (type == "group" && groupChatVisible)

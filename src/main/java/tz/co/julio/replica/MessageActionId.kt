/*
 * Names message actions; the resolver's eligible sets draw from these.
 */
package tz.co.julio.replica

enum class MessageActionId {
    REPLY, COPY, FORWARD, BOOKMARK, ASSIST, STICKERS, PLAN, REMINDER, MEMORY, TRANSLATE,
    TRANSCRIPT, EDIT, SELECT, DELETE, DOWNLOAD, OPEN, SHARE, REPORT
}

/*
 * Maps a spark extra id to a navigation target and a button label. Targets are plain screen names
 * or keys prefixed organiser:, collection: or expression:. Each listed expression extra puts its
 * own id into its key, so "app-colours" becomes "expression:app-colours".
 */
package tz.co.julio.replica

/**
 * The pair holds the target first and the label second, and several ids share one pair. Matching
 * is exact and case-sensitive, so "Quick-Replies" or any other unlisted id falls to "Inbox" with
 * "Open inbox".
 */
internal fun sparkAction(id: String): Pair<String, String> = when (id) {
    "replica-fade" -> "Inbox" to "Choose conversation"
    "group-events", "group-insights", "group-topics", "group-polls", "group-branding" ->
        "group" to "Choose group"
    "saved-search" -> "organiser:search" to "Saved searches"
    "voice-search" -> "voice" to "Search transcripts"
    "quick-replies" -> "organiser:reply" to "Quick replies"
    "together-studio" -> "Together" to "Open Together"
    "chat-folders", "folder-rules" -> "organiser:folder" to "Organise chats"
    "profile-links" -> "Settings" to "Edit profile links"
    "animated-emoji", "dimensional-stickers" -> "Inbox" to "Choose a chat, then Stickers"
    "meeting-highlights" -> "collection:highlights" to "Open tools"
    "group-templates" -> "collection:template" to "Open tools"
    "avatar-lab" -> "avatar" to "Choose avatar"
    "bulk-bookmarks" -> "collection:collection" to "Open tools"
    "call-notes" -> "organiser:note" to "Call notes"
    "call-shortcuts" -> "organiser:call" to "Call shortcuts"
    "scheduled-messages" -> "organiser:scheduled" to "Scheduled messages"
    "sparks-assist" -> "assist" to "Open maths tools"
    // Expression extras open their own customisation screen
    "longer-updates", "app-colours", "signature-themes", "noise-profiles", "chat-reading",
    "reaction-effects", "status-playback", "call-backgrounds", "inbox-focus", "bubble-studio",
    "sticker-effects", "call-portraits", "swipe-actions", "status-typefaces", "sticker-studio",
    "custom-reactions", "call-layouts", "profile-view", "update-studio", "animated-avatar",
    "profile-cover" -> "expression:$id" to "Customise"
    else -> "Inbox" to "Open inbox"
}

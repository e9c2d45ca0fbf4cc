/*
 * Keeps one owner's chat themes in SharedPreferences: a global theme under
 * "all_chat_theme.<owner>" and per-chat overrides under a prefix plus a fingerprint of the chat
 * id. effective uses a chat's override when one exists, otherwise the global value if configured,
 * otherwise the legacy value, and always passes the result through validChatTheme. A global save
 * clears all of the owner's overrides in the same editor.
 */
package tz.co.julio.replica

import android.content.SharedPreferences

class ScopedChatThemes(
    private val prefs: SharedPreferences,
    private val owner: Int,
) {
    private val prefix = "chat_theme_override.$owner."
    private fun key(chat: String): String {
        // Throws IllegalArgumentException for a non-positive owner or a chat id that is empty or
        // longer than 120 characters.
        require(owner > 0 && chat.length in 1..120)
        return prefix + AccountIsolation.fingerprint(chat)
    }

    /**
     * The owner check runs first, so owner 0 returns false instead of throwing, but a bad chat id
     * still throws.
     */
    fun hasOverride(chat: String): Boolean = owner > 0 && prefs.contains(key(chat))

    fun effective(legacy: String?, chat: String?): String? =
        if (chat != null && hasOverride(chat)) resolvedChatTheme(true, prefs.getString(key(chat), null), null)
        else resolvedChatTheme(prefs.contains("all_chat_theme.$owner"), prefs.getString("all_chat_theme.$owner", null), legacy)

    fun save(theme: String?, chat: String?) {
        require(owner > 0 && (theme == null || validChatTheme(theme)))
        val editor = prefs.edit()
        if (chat == null) {
            // Uses the editor, not prefs, so removals apply only when the commit succeeds.
            prefs.all.keys.filter { it.startsWith(prefix) }.forEach(editor::remove)
            editor.putString("all_chat_theme.$owner", theme ?: "default")
        } else {
            editor.putString(key(chat), theme ?: "default")
        }
        // Reads prefs.all before commit, so the set still includes the overrides being removed.
        val keys = if (chat == null) prefs.all.keys.filterTo(mutableSetOf()) { it.startsWith(prefix) } + "all_chat_theme.$owner" else setOf(key(chat))
        try { commitAccountPreferences(prefs, editor, keys) } catch (error: IllegalStateException) { throw IllegalStateException("Appearance could not be saved. Free some storage and try again.", error) }
    }
}

// Global theme once configured, otherwise the legacy one; ids that don't validate give null.
fun resolvedChatTheme(
    configured: Boolean,
    global: String?,
    legacy: String?,
): String? {
    val value = if (configured) global else legacy
    return value?.takeIf(::validChatTheme)
}

package tz.co.julio.replica

/** Pure, Android-free notification policy. */
object NotificationPolicy {
    /**
     * A string whose hash is 0 maps to the fixed id 1003, so the result is never 0. Different ids
     * can still collide.
     */
    fun callNotificationId(id: String): Int = id.hashCode().takeIf { it != 0 } ?: 1003

    /**
     * A null active conversation never equals a real one, so the message is shown. It is hidden
     * only when the app is in the foreground, the device is unlocked and that conversation is
     * active.
     */
    fun showMessage(foreground: Boolean, active: String?, conversation: String, locked: Boolean): Boolean =
        !foreground || locked || active != conversation

    fun safeId(id: String?): Boolean = id?.matches(Regex("[A-Z0-9]{26}")) == true

    /**
     * The window is (now, now+300]. For now=1000, 1300 is fresh, while 1000 and 1301 are not.
     */
    fun freshCall(expires: Long, now: Long): Boolean =
        expires > now && expires <= now + 300L

    /**
     * A valid relative duration wins over the absolute legacy deadline; malformed, absurd, or
     * stale values yield 0.
     */
    fun callDeadline(remaining: String?, legacyExpiry: String?, now: Long): Long {
        // Zero, negative, over 300 or non-numeric values fall through to the legacy expiry instead
        // of winning.
        remaining?.toLongOrNull()?.takeIf { it in 1..300L }
            ?.let { return now + it }
        return legacyExpiry?.toLongOrNull()?.takeIf { freshCall(it, now) }
            ?: 0L
    }

    /**
     * Only an explicit user preference and an unlocked device may replace the generic placeholder
     * with message text; lock-screen previews stay redacted.
     */
    fun messageBody(body: String?, previews: Boolean, locked: Boolean): String {
        if (!previews || locked || body == null) return "New message"
        // U+202A..U+202E and U+2066..U+2069 are bidi embedding, override and isolate controls.
        // Stripping runs before trim and take, so a body of only such characters becomes the
        // placeholder.
        val text = body
            .filterNot { ch ->
                Character.isISOControl(ch) ||
                    (ch.code in 0x202A..0x202E) ||
                    (ch.code in 0x2066..0x2069)
            }
            .trim()
            .take(180)
        return text.ifEmpty { "New message" }
    }

    /** Control and bidirectional formatting characters are stripped from peer names. */
    fun senderTitle(sender: String?, previews: Boolean, locked: Boolean): String {
        if (!previews || locked || sender == null) return "Ciao"
        val title = sender
            .filterNot { ch ->
                Character.isISOControl(ch) ||
                    (ch.code in 0x202A..0x202E) ||
                    (ch.code in 0x2066..0x2069)
            }
            .trim()
            .take(80)
        return title.ifEmpty { "Ciao" }
    }
}

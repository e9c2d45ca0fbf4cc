package tz.co.julio.replica

// Search and draft behavior remain independent of Android/UI classes.
object SmsRecipientPolicy {
    fun useNative(nativeEnabled: Boolean, defaultApp: Boolean): Boolean = nativeEnabled && defaultApp

    fun matches(name: String, number: String, query: String): Boolean {
        val term = query.trim()
        if (term.isBlank()) return true
        if (name.contains(term, true) || number.contains(term, true)) return true
        // A query made only of phone characters is also matched by digits alone, so "071-2" finds
        // a stored "0712…"; letters fail here.
        if (!term.all { it in "+0123456789 ()-" }) return false
        val digits = term.filter(Char::isDigit)
        // A query of only symbols such as "()-" has no digits and must not match every number.
        return digits.isNotEmpty() && number.filter(Char::isDigit).contains(digits)
    }

    fun appendDraft(saved: String, addition: String): String {
        if (!SmsPolicy.validText(addition)) {
            throw SmsRecipientFailure("Use 1–1600 characters for SMS.")
        }
        // Blank parts are dropped, so an empty saved draft gains no leading separator.
        val combined = listOf(saved, addition).filter(String::isNotBlank).joinToString("\n\n")
        // The limit is checked again on the joined text, including the blank-line separator.
        if (!SmsPolicy.validText(combined)) {
            throw SmsRecipientFailure("The existing draft and new text exceed 1,600 characters. Shorten the draft or select fewer messages.")
        }
        return combined
    }

    // Both account id and credential must still match the current session,
    // and the app must not be locked.
    fun authorized(owner: Int, credential: String?, current: Int, token: String?, locked: Boolean): Boolean =
        owner > 0 && owner == current && credential != null && credential == token && !locked
}

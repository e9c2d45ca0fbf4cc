package tz.co.julio.replica

object SmsHistoryQuery {
    /**
     * The provider selection for one chat (its number's last nine digits, since the provider keeps
     * numbers as the carrier wrote them; callers compare canonical numbers row by row), without the
     * excluded addresses, and strictly older than before in the DATE DESC, _ID DESC order.
     */
    fun plan(number: String?, exclude: List<String>, before: SmsPosition? = null): DeviceSmsQuery {
        val clauses = mutableListOf<String>()
        val arguments = mutableListOf<String>()
        if (number != null) {
            clauses += "address LIKE ?"
            arguments += "%" + number.filter(Char::isDigit).takeLast(9)
        }
        if (exclude.isNotEmpty()) {
            clauses += "address NOT IN (${exclude.joinToString(",") { "?" }})"
            arguments += exclude
        }
        if (before != null) {
            clauses += "(date < ? OR (date = ? AND _id < ?))"
            arguments += listOf(before.date.toString(), before.date.toString(), before.id.toString())
        }
        return DeviceSmsQuery(clauses.joinToString(" AND ").ifEmpty { null }, arguments.takeIf { it.isNotEmpty() })
    }
}

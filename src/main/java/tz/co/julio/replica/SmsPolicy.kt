/*
 * Pure checks for SMS input: normalising phone numbers, bounding message bodies, taking a number
 * from sms, smsto, mms and mmsto URIs, and turning per-part send and delivery codes into a status
 * string; intentNumber runs number on the URI part before any query.
 */
package tz.co.julio.replica

object SmsPolicy {
    fun number(input: String): String? {
        // Any character besides digits, plus, space, brackets and hyphen rejects the whole input,
        // so "+255 (71) 234-5678" passes and cleans to "+255712345678", twelve digits.
        if (input.any { it !in "+0123456789 ()-" }) return null
        val cleaned = input.filter { it == '+' || it.isDigit() }
        return cleaned.takeIf { it.matches(Regex("\\+?[0-9]{6,15}")) }
    }
    fun validText(body: String): Boolean =
        body.isNotBlank() && body.length <= 1_600 && '\u0000' !in body
    fun intentNumber(scheme: String?, part: String?): String? =
        if (scheme in listOf("sms", "smsto", "mms", "mmsto") && part != null) {
            number(part.substringBefore('?'))
        } else {
            null
        }
    fun validSubscription(id: Int): Boolean = id in 0 until Int.MAX_VALUE
    // Result codes per message part: 1 counts as done, 2 as an error.
    fun status(
        sent: List<Int>,
        delivered: List<Int>,
        created: Long,
        now: Long,
    ): String =
        when {
            // Order matters: an empty or failed send wins, then any failed delivery, and
            // "delivered" needs one delivery code per sent part, so sent [1,1] with delivered [1]
            // gives "sent".
            sent.isEmpty() ||
                sent.any {
                    it ==
                        2
                } -> "failed"
            delivered.any {
                it == 2
            } -> "delivery_failed"
            sent.all { it == 1 } &&
                delivered.size == sent.size &&
                delivered.all { it == 1 } -> "delivered"
            sent.all { it == 1 } -> "sent"
            now - created >= 10 * 60_000L -> "unknown"
            else -> "sending"
        }
}

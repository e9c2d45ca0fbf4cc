package tz.co.julio.replica

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Formats server timestamps as short local labels; values that cannot be parsed give an empty string. */
object MessageTime {
    /**
     * Today's times show only HH:mm. Other days this year drop the year, older ones keep it, and
     * compact drops the time.
     */
    fun label(value: String, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault(), compact: Boolean = false): String = runCatching {
        val timestamp = ServerTime.instant(value).atZone(zone)
        val today = now.atZone(zone).toLocalDate()
        val format = when {
            timestamp.toLocalDate() == today -> "HH:mm"
            timestamp.year == today.year -> if (compact) "dd MMM" else "dd MMM · HH:mm"
            else -> if (compact) "dd MMM yyyy" else "dd MMM yyyy · HH:mm"
        }
        timestamp.format(DateTimeFormatter.ofPattern(format))
    }.getOrDefault("")
}

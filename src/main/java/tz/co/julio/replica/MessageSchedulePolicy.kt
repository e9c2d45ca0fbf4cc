/*
 * Suggests and validates send times for scheduled messages and turns a local date and time into an
 * Instant.
 */
package tz.co.julio.replica

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

internal object MessageSchedulePolicy {
    /**
     * Rounds up to the next whole minute: 10:02:30 plus 5 minutes is 10:07:30, which becomes
     * 10:08:00. Exact minutes stay unchanged.
     */
    fun soon(now: Instant, minutes: Long = 5) = now.plusSeconds(minutes * 60).let {
        if (it == it.truncatedTo(ChronoUnit.MINUTES)) it else it.truncatedTo(ChronoUnit.MINUTES).plusSeconds(60)
    }

    fun error(at: Instant, now: Instant) = when {
        // Exactly one minute ahead is still rejected, because the time must be strictly later.
        !at.isAfter(now.plusSeconds(60)) -> "Choose a time at least a minute from now, or tap In 5 minutes again."
        at.isAfter(now.plusSeconds(30L * 24L * 60L * 60L)) -> "Choose a time within the next 30 days."
        else -> null
    }

    fun isSchedulable(at: Instant, now: Instant = Instant.now()) = error(at, now) == null

    fun local(day: LocalDate, hour: Int, minute: Int, zone: ZoneId) =
        zone.rules.getValidOffsets(day.atTime(hour, minute)).firstOrNull()?.let { day.atTime(hour, minute).toInstant(it) }
}

/*
 * Turns server timestamp strings into Instants and validates session expiry times. It parses ISO
 * offset timestamps first and falls back to RFC 1123.
 */
package tz.co.julio.replica

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

object ServerTime {
    fun instant(value: String): Instant {
        // The length is checked before trimming, so padding counts toward the 128 limit.
        require(value.length in 1..128) { "Invalid server timestamp" }
        val text = value.trim().let {
            // Only strings that start with a four-digit year and contain a T are normalised, and
            // anything else goes unchanged to the parsers.
            if (!it.matches(Regex("^[0-9]{4}-.*T.*"))) {
                it
            } else {
                // Normalise "GMT" suffixes and "+hhmm" offsets into ISO offset form.
                it.replace(Regex("\\s*GMT(?=[+-][0-9]{2}:?[0-9]{2}$)"), "")
                    .let { z -> if (z.endsWith("GMT")) z.dropLast(3).trim() + "Z" else z }
                    .replace(Regex("([+-][0-9]{2})([0-9]{2})$"), "$1:$2")
            }
        }
        return try {
            OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
        } catch (_: DateTimeParseException) {
            // If this parse also fails, the DateTimeParseException propagates to the caller.
            ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
        }
    }

    fun sessionExpiry(epoch: Long?, timestamp: String?, now: Long): Long {
        val expires = try {
            // An epoch value wins. A null timestamp becomes an empty string, which fails the
            // require and is rethrown below as a sign-in error.
            epoch ?: instant(timestamp.orEmpty()).epochSecond
        } catch (reason: Exception) {
            throw IllegalStateException("Sign-in could not finish. Please try again.")
        }
        // The expiry is in epoch seconds, so now must be in seconds too.
        check(expires > now) { "Check your phone’s date and time, then sign in again." }
        return expires
    }
}

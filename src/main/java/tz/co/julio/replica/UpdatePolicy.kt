/*
 * Chooses update actions and reminders, and compares a downloaded package against the expected
 * release.
 */
package tz.co.julio.replica

object UpdatePolicy {
    /**
     * Both intervals are in milliseconds: 21,600,000 is six hours and 86,400,000 is one day.
     */
    const val CHECK_INTERVAL = 6L * 60L * 60L * 1000L
    const val REMIND_INTERVAL = 24L * 60L * 60L * 1000L

    fun action(phase: String, newer: Boolean, fallback: Boolean) = when (phase) {
        "ready" -> UpdateAction.INSTALL
        "downloading", "starting", "paused", "verifying", "installing" -> UpdateAction.WAIT
        "failed" -> if (fallback) UpdateAction.FULL else UpdateAction.RETRY
        else -> if (newer) UpdateAction.DOWNLOAD else UpdateAction.CHECK
    }

    /**
     * Skipping code 42 silences reminders for it for a day, while a different code reminds at
     * once.
     */
    fun remind(code: Int, skipped: Int, lastSkipped: Long, now: Long): Boolean = code != skipped || now - lastSkipped >= REMIND_INTERVAL

    /**
     * Empty signer sets never match, even when both sets are empty.
     */
    fun packageMatches(
        expected: String,
        actual: String?,
        expectedCode: Int,
        actualCode: Long,
        expectedVersion: String,
        actualVersion: String?,
        installedSigners: Set<String>,
        archiveSigners: Set<String>
    ) = expected == actual &&
        expectedCode.toLong() == actualCode &&
        expectedVersion == actualVersion &&
        installedSigners.isNotEmpty() &&
        archiveSigners == installedSigners
}

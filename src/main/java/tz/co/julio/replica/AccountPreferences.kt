/*
 * Commits an editor and, on failure, puts the listed keys back to their earlier values before
 * throwing.
 */
package tz.co.julio.replica

import android.content.SharedPreferences

fun commitAccountPreferences(
    prefs: SharedPreferences,
    edit: SharedPreferences.Editor,
    keys: Set<String>,
) {
    // Snapshot taken before the commit, so it holds the old values.
    val before = prefs.all
    // A thrown exception counts as a failed commit.
    if (runCatching { edit.commit() }.getOrDefault(false)) return
    // Restore the previous values of the touched keys before failing.
    val rollback = prefs.edit()
    // Keys that were absent, or held a Float or string set, are removed.
    keys.forEach { key ->
        when (val value = before[key]) {
            is String -> rollback.putString(key, value)
            is Int -> rollback.putInt(key, value)
            is Long -> rollback.putLong(key, value)
            is Boolean -> rollback.putBoolean(key, value)
            else -> rollback.remove(key)
        }
    }
    // The rollback's own result is ignored, and error always throws IllegalStateException.
    runCatching { rollback.commit() }
    error("Could not save accounts. Free some device storage and try again.")
}

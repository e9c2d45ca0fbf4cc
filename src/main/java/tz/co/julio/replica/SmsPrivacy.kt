/*
 * Stores per-conversation settings (archived flag, theme, lock salt and hash, failure counters) as
 * encrypted JSON in private preferences, one record per session user and number. Setters read the
 * record, change fields and save it through write, which checks the signed-in owner and bumps the
 * revision flow that observers collect. Opened locks live only in the in-memory unlocked set, so
 * lockAll relocks everything without touching storage. Methods synchronise on the instance so each
 * read-modify-write runs whole.
 */
package tz.co.julio.replica

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import kotlin.math.min

class SmsPrivacy(private val app: ReplicaApp) {
    private val prefs: SharedPreferences = app.getSharedPreferences("replica-sms-privacy", Context.MODE_PRIVATE)
    private val unlocked = mutableSetOf<String>()
    private val revision = MutableStateFlow(0L)
    val changes: StateFlow<Long> = revision.asStateFlow()
    /**
     * The key joins the owner id with the canonical form of the number, and the unlocked set holds
     * these same keys.
     */
    private fun key(number: String, owner: Int = app.session.userId) =
        SmsLockVerifier.key(owner, canonicalSmsNumber(app, number))
    // A record that cannot be decrypted is treated as protected.
    private fun read(number: String, owner: Int = app.session.userId): JSONObject =
        prefs.getString(key(number, owner), null)
            ?.let { runCatching { JSONObject(app.session.decrypt(Base64.decode(it, Base64.NO_WRAP))) }
                .getOrElse { JSONObject().put("hash", "invalid") } }
            ?: JSONObject()
    /**
     * The session is checked before and after encrypting, so a record is committed only while the
     * same user with a token is still signed in, and a failed commit throws instead of losing the
     * change.
     */
    private fun write(number: String, value: JSONObject, owner: Int = app.session.userId) {
        check(
            owner > 0 &&
                app.session.userId == owner &&
                app.session.token != null,
        )
        val encoded =
            Base64.encodeToString(
                app.session.encrypt(value.toString()),
                Base64.NO_WRAP,
            )
        check(
            app.session.userId == owner &&
                app.session.token != null,
        )
        check(prefs.edit().putString(key(number, owner), encoded).commit())
        revision.value++
    }
    /**
     * A stored theme that validChatTheme rejects comes back as null.
     */
    @Synchronized fun theme(number: String): String? =
        read(number).optString("theme").takeIf(::validChatTheme)
    /**
     * True even when the stored value is invalid, and setTheme(null) stores "default".
     */
    @Synchronized fun hasTheme(number: String): Boolean = read(number).has("theme")
    @Synchronized fun archived(number: String): Boolean = read(number).optBoolean("archived")
    @Synchronized fun setArchived(number: String, archived: Boolean) {
        // Archive and theme changes need the conversation to be open; check throws otherwise.
        check(!locked(number))
        write(number, read(number).apply { put("archived", archived) })
    }
    @Synchronized fun setTheme(number: String, theme: String?) {
        check(!locked(number))
        write(number, read(number).apply { put("theme", theme?.takeIf(::validChatTheme) ?: "default") })
    }
    /**
     * Any non-empty hash counts, including the "invalid" marker read uses for undecryptable
     * records, while a missing record gives an empty object and so is unprotected.
     */
    @Synchronized fun protected_(number: String): Boolean = read(number).optString("hash").isNotEmpty()
    @Synchronized fun locked(number: String): Boolean = protected_(number) && key(number) !in unlocked
    @Synchronized fun setLock(number: String, phrase: String) {
        // The owner is captured first so the later write fails if the session user changes
        // meanwhile.
        val owner = app.session.userId
        check(
            !protected_(number) &&
                SmsLockVerifier.valid(phrase),
        )
        app.biometricLocks.remove(app.biometricLocks.smsScope(number))
        val salt = SmsLockVerifier.salt()
        write(number, read(number).apply { put("salt", salt).put("hash", SmsLockVerifier.hash(phrase, salt)) }, owner)
        // The new lock starts opened for this session.
        unlocked += key(number, owner)
        // Bumped again because write's bump came before the unlocked set changed.
        revision.value++
        NotificationManagerCompat.from(app).cancel("sms:${canonicalSmsNumber(app, number)}".hashCode())
    }
    @Synchronized fun unlock(number: String, phrase: String): Boolean {
        val owner = app.session.userId
        val value = read(number, owner)
        // During back-off the phrase is not checked and no failure is counted.
        if (value.optLong("retry_after") > System.currentTimeMillis()) return false
        val ok = SmsLockVerifier.matches(
            phrase, value.optString("salt"), value.optString("hash"))
        if (ok) {
            value.remove("failures"); value.remove("retry_after")
            write(number, value, owner); unlocked += key(number, owner); revision.value++
            return true
        }
        // Worked back-off: failure 5 waits 30 s, 6 waits 60 s, 11 waits 1920 s, and from 12 on 128
        // × 30 s = 3840 s is capped to 3600 s.
        val failures = value.optInt("failures") + 1
        value.put("failures", failures)
        // Exponential back-off after five failures, capped at one hour.
        if (failures >= 5) value.put("retry_after", System.currentTimeMillis() +
            min(60L * 60_000L, (1L shl min(failures - 5, 7)) * 30L * 1000L))
        write(number, value, owner); return false
    }
    @Synchronized fun removeLock(number: String, phrase: String): Boolean {
        val owner = app.session.userId
        // The lock is wiped only after a correct phrase, and only if the same user is still signed
        // in.
        if (!unlock(number, phrase) || app.session.userId != owner) return false
        resetLock(number); return true
    }
    @Synchronized fun resetLock(number: String) {
        // Only lock fields are removed, so the archived flag and theme are kept.
        val json = read(number).apply {
            listOf("salt", "hash", "failures", "retry_after").forEach { remove(it) }
        }
        unlocked -= key(number); write(number, json)
        app.biometricLocks.remove(app.biometricLocks.smsScope(number))
    }
    /**
     * Stored records are unchanged; the bump tells observers to re-read lock state.
     */
    @Synchronized fun lockAll() { unlocked.clear(); revision.value++ }
}

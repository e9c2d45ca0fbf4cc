/*
 * Keeps a device-local list of blocked SMS senders in private preferences. Each entry is keyed by
 * the SHA-256 hex of the normalized sender and holds that sender encrypted by the session.
 * Incoming numbers are normalized the same way before lookup, so checks and writes agree. Listing
 * and editing need a signed-in session that is not locked. Each successful edit bumps a revision
 * flow that observers collect.
 */
package tz.co.julio.replica

import android.content.Context
import android.util.Base64
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class SmsBlocks(private val context: Context, private val session: SecureSession) {
	private val prefs = context.getSharedPreferences("replica-sms-blocks", Context.MODE_PRIVATE)
	private val revision = MutableStateFlow(0L)
	val changes: StateFlow<Long> = revision.asStateFlow()
	/**
	 * Trims and bounds the input, keeps +-prefixed numbers as given, and canonicalizes other
	 * numbers that SmsPolicy accepts. Other sender text is kept raw, and the result is uppercased
	 * so lookups ignore case.
	 */
	private fun sender(value: String) = smsBlockSender(value)?.let { candidate ->
		SmsPolicy.number(candidate)?.let {
			if (it.startsWith("+")) it else canonicalSmsNumber(context, it)
		} ?: candidate
	}?.uppercase()
	@Synchronized
	fun blocked(number: String): Boolean = sender(number)?.let { prefs.contains(smsBlockKey(it)) } == true
	@Synchronized
	fun accept(number: String, deliver: () -> Unit): Boolean {
		if (blocked(number)) return false
		deliver()
		return true
	}
	private fun authorize() {
		check(session.userId > 0 && session.token != null && (!session.appLockEnabled || !session.clientLocked)) { "Unlock Ciao before changing blocked SMS contacts." }
	}
	@Synchronized
	fun setBlocked(number: String, blocked: Boolean) {
		authorize()
		val normalized = sender(number) ?: error("Choose a valid SMS sender.")
		val key = smsBlockKey(normalized)
		val editor = prefs.edit()
		if (blocked) {
			// Re-blocking an existing key is still allowed at the 1,000-entry cap.
			check(prefs.contains(key) || prefs.all.size < 1_000) { "Your blocked SMS list is full." }
			val payload = JSONObject().put("number", normalized).toString()
			editor.putString(key, Base64.encodeToString(session.encrypt(payload), Base64.NO_WRAP))
		} else editor.remove(key)
		check(editor.commit()) { "Could not save the SMS block. Please retry." }
		revision.value += 1
		// Cancels the notification id derived from each distinct form of the number.
		listOf(number.trim(), canonicalSmsNumber(context, number), normalized).distinct().forEach {
			NotificationManagerCompat.from(context).cancel("sms:$it".hashCode())
		}
	}
	@Synchronized
	fun contacts(): List<SmsBlockedContact> {
		authorize()
		return prefs.all.map { (key, encoded) ->
			val number = runCatching {
				JSONObject(session.decrypt(Base64.decode(encoded as String, Base64.NO_WRAP))).getString("number")
			}.getOrNull()
			SmsBlockedContact(key, number)
		}.sortedBy { it.number.orEmpty() }
	}
	@Synchronized
	fun remove(contact: SmsBlockedContact) {
		authorize()
		// Only keys shaped like smsBlockKey output, 64 lowercase hex characters, may be removed.
		check(contact.key.matches(Regex("[a-f0-9]{64}"))) { "Check failed." }
		check(prefs.edit().remove(contact.key).commit()) { "Check failed." }
		revision.value += 1
	}
}

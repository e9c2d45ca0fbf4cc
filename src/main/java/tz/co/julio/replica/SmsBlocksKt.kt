/*
 * Holds helpers for SMS blocking and lookup. They turn a sender into a fixed-length preference
 * key, bound raw sender text, and resolve a peer's phone number.
 */
@file:JvmName("SmsBlocksKt")

package tz.co.julio.replica

import java.security.MessageDigest
import org.json.JSONObject

/**
 * Gives the lowercase hex of SHA-256 over the UTF-8 bytes, always 64 characters long.
 */
internal fun smsBlockKey(sender: String): String =
	MessageDigest.getInstance("SHA-256").digest(sender.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 255) }

internal fun smsBlockSender(value: String): String? =
	value.trim().takeIf { it.isNotBlank() && it.length <= 64 && it.none(Char::isISOControl) }

/**
 * Prefers the peer's own phone, skipping blanks and the literal text null. Otherwise it returns
 * the first contacts key whose entry has the same replica_id.
 */
internal fun knownSmsNumber(peer: JSONObject?, contacts: JSONObject?): String? {
	peer?.optString("phone")?.takeIf { it.isNotBlank() && it != "null" }?.let { return it }
	val identity = peer?.optString("replica_id")?.takeIf { it.isNotBlank() && it != "null" }
	return identity?.let {
		contacts?.keys()?.asSequence()?.firstOrNull { number -> contacts.optJSONObject(number)?.optString("replica_id") == identity }
	}
}

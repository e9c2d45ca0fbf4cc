/*
 * Hashes lock phrases with PBKDF2-HMAC-SHA256 under a random salt and checks a phrase against a
 * stored Base64 hash. The output of salt() feeds hash(), and both feed matches(). key() is
 * separate: it derives a fixed hex string from an owner and a number.
 */
package tz.co.julio.replica

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object SmsLockVerifier {
    fun valid(phrase: String) = phrase.length in 8..128 && phrase.isNotBlank()

    fun salt(): String {
        val raw = ByteArray(16)
        SecureRandom().nextBytes(raw)
        return Base64.getEncoder().encodeToString(raw)
    }

    fun hash(phrase: String, salt: String): String {
        // Uses 120,000 iterations and a 256-bit output. The finally block wipes the spec's
        // password characters even when key generation throws.
        val spec = PBEKeySpec(phrase.toCharArray(), Base64.getDecoder().decode(salt), 120_000, 256)
        return try {
            val encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            Base64.getEncoder().encodeToString(encoded)
        } finally {
            spec.clearPassword()
        }
    }

    fun matches(phrase: String, salt: String, expected: String) =
        valid(phrase) && runCatching {
            MessageDigest.isEqual(
                Base64.getDecoder().decode(hash(phrase, salt)),
                Base64.getDecoder().decode(expected),
            )
        }.getOrDefault(false)

    fun key(owner: Int, number: String): String {
        // Hashes the text "owner:number", so owner 7 with number "123" hashes "7:123". The result
        // is always 64 lowercase hex characters.
        val raw = MessageDigest.getInstance("SHA-256").digest("$owner:$number".toByteArray(Charsets.UTF_8))
        return raw.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
    }
}

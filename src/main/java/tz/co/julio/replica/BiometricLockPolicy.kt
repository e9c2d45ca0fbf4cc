/*
 * Pure helpers behind the biometric locks: a SHA-256 hex hash, a binding that ties a scope to an
 * account and its token, a check that a captured session still matches the live one, and the app
 * PIN phrase.
 */
package tz.co.julio.replica

import java.security.MessageDigest

object BiometricLockPolicy {
    const val APP = "app"
    const val CHATS = "chats"

    /**
     * Null unless owner is positive and both token and scope are non-blank.
     */
    fun binding(
        owner: Int,
        token: String?,
        scope: String,
    ): String? = token?.takeIf { owner > 0 && it.isNotBlank() && scope.isNotBlank() }
        ?.let { hash("$owner:${hash(it)}:$scope") }

    fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") {
            "%02x".format(it)
        }

    fun current(
        owner: Int,
        token: String?,
        actualOwner: Int,
        actualToken: String?,
        foreground: Boolean,
    ): Boolean = owner > 0 && token != null && owner == actualOwner && token == actualToken && foreground

    /**
     * Only exactly six digits get the prefix, so "12345" passes unchanged.
     */
    fun appPhrase(value: String): String =
        if (Regex("""[0-9]{6}""").matches(value)) "Replica-PIN-$value" else value
}

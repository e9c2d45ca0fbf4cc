package tz.co.julio.replica

import javax.crypto.Cipher

fun finishBiometricCipher(
    cipher: Cipher,
    binding: String,
    input: ByteArray,
): ByteArray {
    // The AAD must be added before doFinal. Decrypting with a different binding fails.
    cipher.updateAAD(binding.toByteArray(Charsets.UTF_8))
    return cipher.doFinal(input)
}

/**
 * Secrets kept behind the phone's biometrics, one per lock scope ("app", "chats", an SMS number's
 * scope) and account: each is encrypted under the scope's binding to the account and its token.
 */
class BiometricLocks(private val app: ReplicaApp) {
    private val prefs = app.getSharedPreferences("replica-biometric-locks", android.content.Context.MODE_PRIVATE)

    /** An SMS number's scope, so the number itself is never stored. */
    fun smsScope(number: String): String = "sms:${BiometricLockPolicy.hash(number)}"

    fun remove(scope: String) {
        BiometricLockPolicy.binding(app.session.userId, app.session.token, scope)?.let { prefs.edit().remove(it).apply() }
    }

    /** Forgets every scope of the account signed in with this token. */
    fun clearOwner(owner: Int, token: String?) {
        val scopes = listOf(BiometricLockPolicy.APP, BiometricLockPolicy.CHATS) + prefs.getStringSet("scopes.$owner", emptySet()).orEmpty()
        val edit = prefs.edit().remove("scopes.$owner")
        scopes.mapNotNull { BiometricLockPolicy.binding(owner, token, it) }.forEach(edit::remove)
        edit.apply()
    }
}

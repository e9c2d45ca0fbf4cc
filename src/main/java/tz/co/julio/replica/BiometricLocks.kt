package tz.co.julio.replica

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

fun finishBiometricCipher(
    cipher: Cipher,
    binding: String,
    input: ByteArray,
): ByteArray {
    // The AAD must be added before doFinal. Decrypting with a different binding fails.
    cipher.updateAAD(binding.toByteArray(Charsets.UTF_8))
    return cipher.doFinal(input)
}


class BiometricCancelled : CancellationException("Biometric prompt closed")

/** The server was reached but could not confirm the credential. */
class CloudException(message: String, cause: Throwable? = null) : IllegalStateException(message, cause)

/** The credential does not match the current one on this phone. */
class VerificationFailure(message: String) : IllegalStateException(message)

/**
 * Secrets kept behind the phone's biometrics, one per lock scope ("app", "chats", an SMS number's
 * scope) and account. Each is encrypted with an Android Keystore key that only a strong biometric
 * unlocks, bound (as AAD) to the scope, the account and its token, so another account or a new
 * token can't read it.
 */
class BiometricLocks(private val app: ReplicaApp) {
    private val prefs = app.getSharedPreferences("replica-biometric-locks", Context.MODE_PRIVATE)
    private val revision = MutableStateFlow(0)
    /** Raised on every enrollment or removal, so screens read enabled() again. */
    val changes: StateFlow<Int> = revision

    /** An SMS number's scope, so the number itself is never stored. */
    fun smsScope(number: String): String = "sms:${BiometricLockPolicy.hash(number)}"

    private fun binding(scope: String, owner: Int = app.session.userId, token: String? = app.session.token) =
        BiometricLockPolicy.binding(owner, token, scope)

    fun available(): Boolean = Build.VERSION.SDK_INT >= 30 &&
        app.getSystemService(BiometricManager::class.java)?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    fun enabled(scope: String): Boolean = binding(scope)?.let(prefs::contains) == true

    fun remove(scope: String) {
        binding(scope)?.let { prefs.edit().remove(it).apply(); revision.value++ }
    }

    /** Forgets every scope of the account signed in with this token. */
    fun clearOwner(owner: Int, token: String?) {
        val scopes = listOf(BiometricLockPolicy.APP, BiometricLockPolicy.CHATS) + prefs.getStringSet("scopes.$owner", emptySet()).orEmpty()
        val edit = prefs.edit().remove("scopes.$owner")
        scopes.mapNotNull { binding(it, owner, token) }.forEach(edit::remove)
        edit.apply()
        revision.value++
    }

    /** Checks the typed credential, then keeps it behind biometrics for this scope. */
    suspend fun verifyAndStore(activity: MainActivity, scope: String, userId: Int, accessToken: String?, secret: String, verifyAndroidPassword: suspend (String) -> Unit) {
        check(userId == app.session.userId && accessToken != null && accessToken == app.session.token) { "Sign in again to set up biometrics." }
        val credential = if (scope == BiometricLockPolicy.APP) BiometricLockPolicy.appPhrase(secret) else secret
        verifyAndroidPassword(credential)
        enroll(activity, scope, credential)
    }

    suspend fun enroll(activity: MainActivity, scope: String, secret: String) {
        val owner = app.session.userId
        val binding = binding(scope) ?: throw BiometricFailure("Sign in again to set up biometrics.")
        val cipher = prompt(activity, Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key(binding, true)) })
        val sealed = cipher.iv + finishBiometricCipher(cipher, binding, secret.toByteArray(Charsets.UTF_8))
        prefs.edit().putString(binding, Base64.encodeToString(sealed, Base64.NO_WRAP))
            .putStringSet("scopes.$owner", prefs.getStringSet("scopes.$owner", emptySet()).orEmpty() + scope).apply()
        revision.value++
    }

    /** The secret kept for this scope, once the person passes the biometric prompt. */
    suspend fun authenticate(activity: MainActivity, scope: String, userId: Int, accessToken: String?): String {
        val binding = binding(scope, userId, accessToken)?.takeIf { userId == app.session.userId && accessToken == app.session.token }
            ?: throw BiometricFailure("Sign in again to use biometrics.")
        val sealed = Base64.decode(prefs.getString(binding, null) ?: throw BiometricFailure("Biometrics are not set up."), Base64.NO_WRAP)
        val cipher = prompt(activity, Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, key(binding, false), GCMParameterSpec(128, sealed, 0, 12)) })
        return String(finishBiometricCipher(cipher, binding, sealed.copyOfRange(12, sealed.size)), Charsets.UTF_8)
    }

    // One key per binding, usable only right after a strong biometric check.
    private fun key(binding: String, create: Boolean): SecretKey {
        val alias = "replica-biometric-${BiometricLockPolicy.hash(binding).take(32)}"
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!create) return store.getKey(alias, null) as? SecretKey ?: throw BiometricFailure("Biometrics are not set up.")
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
            init(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true)
                    .build()
            )
            generateKey()
        }
    }

    private suspend fun prompt(activity: MainActivity, cipher: Cipher): Cipher = suspendCancellableCoroutine { continuation ->
        val signal = CancellationSignal()
        continuation.invokeOnCancellation { signal.cancel() }
        BiometricPrompt.Builder(activity)
            .setTitle(UiCopy.text(UiLanguages.current, "Confirm it’s you"))
            .setNegativeButton(UiCopy.text(UiLanguages.current, "Cancel"), activity.mainExecutor) { _, _ -> if (continuation.isActive) continuation.resumeWithException(BiometricCancelled()) }
            .build()
            .authenticate(BiometricPrompt.CryptoObject(cipher), signal, activity.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    if (continuation.isActive) continuation.resume(result.cryptoObject.cipher)
                }

                override fun onAuthenticationError(code: Int, message: CharSequence) {
                    if (!continuation.isActive) return
                    val cancelled = code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                    continuation.resumeWithException(if (cancelled) BiometricCancelled() else BiometricFailure(message.toString()))
                }
            })
    }
}

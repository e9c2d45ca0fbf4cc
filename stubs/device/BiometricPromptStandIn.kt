// Stand-in for the phone's biometric prompt (the fingerprint or face check). Robolectric's own shadow
// of BiometricPrompt answers a passed check without the CryptoObject it was given, so the Keystore
// cipher the check unlocks can't come back; this one keeps it and hands it back, as the phone does.
// Tests name it in @Config(shadows = ...); the test's own call passes or fails the prompt on show.
package tz.co.julio.replica.stubs.device

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BiometricPrompt::class)
class BiometricPromptStandIn {
    private class Showing(val crypto: BiometricPrompt.CryptoObject, val executor: Executor, val callback: BiometricPrompt.AuthenticationCallback)

    @Implementation
    fun authenticate(crypto: BiometricPrompt.CryptoObject, signal: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        val prompt = Showing(crypto, executor, callback)
        showing = prompt
        signal.setOnCancelListener { if (showing === prompt) showing = null }
    }

    companion object {
        @Volatile private var showing: Showing? = null

        val prompting: Boolean get() = showing != null

        /** The person passes the check: the cipher comes back, ready for its one use. */
        fun pass() = close { it.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)) }

        /** The check ends in the system's error, e.g. too many attempts. */
        fun fail(code: Int, message: String) = close { it.onAuthenticationError(code, message) }

        private fun close(answer: Showing.(BiometricPrompt.AuthenticationCallback) -> Unit) {
            val prompt = checkNotNull(showing) { "No biometric prompt is showing." }
            showing = null
            prompt.executor.execute { prompt.answer(prompt.callback) }
        }
    }
}

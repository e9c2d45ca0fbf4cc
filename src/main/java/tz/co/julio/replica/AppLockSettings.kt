/*
 * Renders the app PIN form and, once a lock is set, the biometric unlock option. The typed values
 * live in remembered state; the Save button launches model.setupPin in the composable's scope.
 * Setup passes only the new PIN, a change also passes a phrase derived from the current PIN, and a
 * reset passes the account password instead. Success clears every field and leaves reset mode, and
 * a failure shows its message under the Confirm field. The biometric check runs UnlockCheckPin on
 * the IO dispatcher and throws when the PIN does not match.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The App & chat locks section: the app's six-digit PIN, set up, changed with the current one or reset
 * with the account password, and then biometric unlock of the app on this phone.
 */
@Composable
internal fun AppLockSettings(model: InboxModel, state: InboxState) {
    // Holds only digits, at most six, enforced by the field's onChange.
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // The current PIN is capped at 128 characters but not filtered to digits.
    var current by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // True shows the password field in place of the Current PIN field and changes what setupPin
    // receives.
    var resetting by remember { mutableStateOf(false) }
    // True while setupPin runs; it disables Save so the call cannot start twice.
    var working by remember { mutableStateOf(false) }
    // Shown under the Confirm field; any edit to any field clears it.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(copyText("App lock"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // A forgotten PIN is reset with the account password; changing one takes the current one.
        if (resetting) AuthInput(password, { password = it; error = null }, "Password", null, true)
        else if (state.appLockEnabled) AuthInput(current, { current = it.take(128); error = null }, "Current PIN", null, true, KeyboardType.NumberPassword)
        // Pasting 12-34 5678 keeps the digits and the first six, giving 123456.
        AuthInput(pin, { pin = it.filter(Char::isDigit).take(6); error = null }, "New six-digit PIN", null, true, KeyboardType.NumberPassword)
        AuthInput(confirm, { confirm = it.filter(Char::isDigit).take(6); error = null }, "Confirm PIN", error, true, KeyboardType.NumberPassword)
        Button(
            onClick = {
                scope.launch {
                    working = true
                    try {
                        // A lock phrase is derived only when replacing an existing lock; first
                        // setup and reset pass null.
                        val lock = BiometricLockPolicy.appPhrase(current).takeIf { state.appLockEnabled && !resetting }
                        // The password goes through only in reset mode; otherwise setupPin gets
                        // null.
                        model.setupPin(pin, password.takeIf { resetting }, lock)
                        // Fields are cleared only after success, so a failed attempt keeps what
                        // was typed for a retry.
                        pin = ""; confirm = ""; current = ""; password = ""; resetting = false
                    } catch (cause: CancellationException) {
                        // Cancellation is rethrown so leaving the screen ends the coroutine
                        // quietly instead of showing it as an error; finally still clears working.
                        throw cause
                    } catch (cause: Exception) {
                        error = userMessage(cause)
                    } finally {
                        working = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !working && !state.offline && pin.length == 6 && pin == confirm && (!resetting || password.isNotBlank()),
        ) { Text(copyText(if (resetting) "Reset app lock" else "Save app lock")) }
        // Reset is offered only for an existing lock, and disappears once reset mode is on.
        if (state.appLockEnabled && !resetting) TextButton({ resetting = true; error = null }) { Text(copyText("Reset app lock")) }
        // Biometrics keep the PIN behind the phone's fingerprint or face, so they need a PIN first.
        if (state.appLockEnabled) BiometricPreference(model, BiometricLockPolicy.APP, copyText("Biometric unlock"), copyText("Unlock Ciao on this phone without typing your PIN.")) { credential ->
            if (!withContext(Dispatchers.IO) { UnlockCheckPin(model, credential).run() }) throw VerificationFailure("The PIN does not match.")
        }
    }
}

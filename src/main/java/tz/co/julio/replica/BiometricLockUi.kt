/*
 * Compose UI that lets the user turn on, use and turn off a biometric lock for one lock scope,
 * backed by `model.app.biometricLocks`. `BiometricPreference` shows whether the scope is enrolled.
 * It either removes enrollment or opens a dialog that passes the typed current secret, the
 * session's user id and token, and the caller's `verify` callback to `verifyAndStore`.
 * `BiometricUnlockButton` appears only for an enrolled scope and hands the string returned by
 * `authenticate` to its `unlock` callback. Both re-read enrollment when the vault's `changes` flow
 * emits or the session or scope changes. Both emit nothing unless `lockActivity` finds the hosting
 * `MainActivity`. Both call `noteForegroundActivity` after success.
 */
package tz.co.julio.replica

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

@Composable
fun BiometricPreference(
    model: InboxModel,
    lockScope: String,
    title: String,
    detail: String,
    verify: suspend (String) -> Unit,
) {
    // Without a `MainActivity` in the context chain the card is not drawn at all, since the
    // biometric calls below need that activity.
    val activity = LocalContext.current.lockActivity() ?: return
    val status by model.state.collectAsStateWithLifecycle()
    val vault = model.app.biometricLocks
    val changed by vault.changes.collectAsStateWithLifecycle()
    val userId = model.app.session.userId
    val token = model.app.session.token
    // `changed` is collected only to serve as a key, so each emission of `vault.changes`, or a new
    // user id, token or scope, re-runs `enabled`; otherwise the cached answer is kept across
    // recompositions.
    val enrolled = remember(changed, userId, token, lockScope) { vault.enabled(lockScope) }
    // Keyed on scope and user id, so switching either resets this to false and closes an open
    // dialog.
    var confirming by remember(lockScope, userId) { mutableStateOf(false) }
    var phrase by remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    OutlinedCard(shape = RoundedCornerShape(22.dp)) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {
                    Icon(PhIcons.Regular.security, null, Modifier.padding(10.dp))
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    Text(
                        if (enrolled) "Enabled on this phone" else "Optional · off by default",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Text(
                "Uses your enrolled fingerprint or supported secure face unlock. Your PIN or lock phrase remains available.",
                style = MaterialTheme.typography.bodySmall,
            )
            // While a store is in flight, turning biometrics off is blocked so the two vault
            // operations do not overlap from this card.
            if (enrolled) {
                OutlinedButton(
                    onClick = {
                        vault.remove(lockScope)
                        error = null
                    },
                    enabled = !working,
                ) { Text("Turn off biometrics") }
            } else {
                // Opening the dialog clears any earlier phrase and error; setup is refused while
                // loading, offline, app-locked or when the vault reports no usable biometric.
                Button(
                    onClick = {
                        confirming = true
                        error = null
                        phrase = ""
                    },
                    enabled = !status.loading && !status.offline && !status.appLocked && vault.available(),
                ) { Text("Set up biometrics") }
            }
            // Evaluated on every recomposition, so the hint follows `vault.available()` each time
            // the card redraws.
            if (!vault.available()) {
                Text(
                    "Requires Android 9 or newer and a supported biometric enrolled in Android Settings. Some phones' face unlock is not secure enough to unlock protected keys.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    if (confirming) {
        AlertDialog(
            onDismissRequest = { if (!working) {
                confirming = false
                phrase = ""
            }
            },
            icon = { Icon(PhIcons.Regular.security, null) },
            title = { Text(title) },
            text =
                {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The "app" scope accepts the PIN or the lock phrase; every other scope
                        // accepts only its lock phrase, and the field label below follows the same
                        // split.
                        Text(
                            if (lockScope == "app") {
                                "Confirm your current six-digit app PIN or existing lock phrase, then authenticate on this phone."
                            } else {
                                "Confirm the current lock phrase, then authenticate on this phone."
                            },
                        )
                        AuthInput(
                            phrase,
                            {
                                // Input is capped at 128 characters, and typing hides the last
                                // error.
                                phrase = it.take(128)
                                error = null
                            },
                            if (lockScope == "app") "Current PIN or lock phrase" else "Current lock phrase",
                            null,
                            true,
                        )
                        Text(
                            "Only an encrypted, biometric-protected credential is saved on this phone. Ciao does not receive your fingerprints or face data.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (working) LinearProgressIndicator(Modifier.fillMaxWidth())
                        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    }
                },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // Setting `working` disables Confirm, Cancel, outside dismissal and
                            // the turn-off button until the `finally` block runs.
                            working = true
                            error = null
                            try {
                                // The typed secret and the caller's `verify` function go together
                                // with the current session's user id and token; only a normal
                                // return counts as success.
                                vault.verifyAndStore(
                                    activity = activity,
                                    scope = lockScope,
                                    userId = userId,
                                    accessToken = token,
                                    secret = phrase,
                                    verifyAndroidPassword = verify,
                                )
                                // The dialog closes only on this success path; a cancelled prompt
                                // leaves it open with an empty field and no error.
                                model.noteForegroundActivity()
                                confirming = false
                                phrase = ""
                            } catch (_: BiometricCancelled) {
                            } catch (_: CloudException) {
                                // Errors from the cloud call are reported separately from a local
                                // mismatch, and enrollment is described to the user as still off.
                                error = "Ciao reached its server, but could not confirm your credential. Biometrics remain off."
                            } catch (_: VerificationFailure) {
                                // A `VerificationFailure` is treated as the typed credential not
                                // matching the current one.
                                error = "That does not match your current credential on this phone."
                            } catch (cause: IllegalStateException) {
                                // The prompt's own failure, or a session that changed meanwhile.
                                error = userMessage(cause)
                            } finally {
                                working = false
                                // The phrase is wiped on every outcome, so after any failure the
                                // user must retype it, and Confirm stays disabled until they do.
                                phrase = ""
                            }
                        }
                    },
                    enabled = !working && phrase.isNotBlank() && !status.offline && !status.appLocked,
                ) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { confirming = false
                phrase = ""
            }, enabled = !working) { Text("Cancel") } },
        )
    }
}

/**
 * Shows an unlock button only for an enrolled scope; tapping it runs biometric authentication and
 * passes the resulting string to `unlock`, showing a spinner while waiting and an error line on
 * failure.
 */
@Composable
fun BiometricUnlockButton(
    model: InboxModel,
    lockScope: String,
    title: String,
    enabled: Boolean = true,
    unlock: (String) -> Unit,
) {
    val activity = LocalContext.current.lockActivity() ?: return
    val vault = model.app.biometricLocks
    val changed by vault.changes.collectAsStateWithLifecycle()
    val userId = model.app.session.userId
    val token = model.app.session.token
    // Same re-read rule as the preference card: a `changes` emission or a new user id, token or
    // scope re-runs `enabled`.
    val visible = remember(changed, userId, token, lockScope) { vault.enabled(lockScope) }
    // Because `working` and `error` are remembered only after this return, they start fresh each
    // time the button reappears.
    if (!visible) return
    val scope = rememberCoroutineScope()
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = {
                scope.launch {
                    working = true
                    error = null
                    try {
                        // `unlock` runs only if `authenticate` returns; any exception skips it and
                        // goes to the catch blocks.
                        unlock(
                            vault.authenticate(
                                activity = activity,
                                scope = lockScope,
                                userId = userId,
                                accessToken = token,
                            ),
                        )
                        model.noteForegroundActivity()
                    } catch (_: BiometricCancelled) {
                    } catch (_: BiometricFailure) {
                        // `BiometricFailure` is caught before the general `Exception`, so only a
                        // failed biometric check gets this message.
                        error = "Biometric verification failed. Try your PIN or lock phrase."
                    } catch (_: Exception) {
                        // Any other exception, including one from `unlock` itself, falls through
                        // to this generic message.
                        error = "Ciao could not start biometric verification. Try your PIN or lock phrase."
                    } finally {
                        working = false
                    }
                }
            },
            enabled = enabled && !working,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            shape = RoundedCornerShape(18.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)),
        ) {
            // While `working`, the spinner takes the icon's place, so the button keeps its layout.
            if (working) {
                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            } else {
                Icon(PhIcons.Regular.security, null, Modifier.size(24.dp))
            }
            Spacer(Modifier.width(12.dp))
            Text(title, style = MaterialTheme.typography.labelLarge)
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}

// Unwraps context wrappers until the hosting MainActivity is found.
private fun Context.lockActivity(): MainActivity? {
    // Each wrapper is tested before stepping to its base context. For a theme wrapper around
    // `MainActivity`, the first pass moves to the activity and the second returns it. A chain that
    // reaches a non-wrapper context first ends the loop with null.
    var cursor: Context? = this
    while (cursor is ContextWrapper) {
        if (cursor is MainActivity) return cursor
        cursor = cursor.baseContext
    }
    return null
}

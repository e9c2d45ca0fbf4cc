/*
 * Shows a modal dialog that sets a new password from a reset link. It collects the password twice,
 * posts it with the link's email and token to auth/reset without authentication, and switches to a
 * success view once the server reports a true "reset" flag. All local state is keyed to the link.
 * While the request runs, busy blocks dismissal, editing and resubmission. Any failure message
 * stays under the fields until the user edits a field or retries.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.compose.foundation.layout.imePadding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun PasswordResetSheet(link: PasswordResetLink, model: InboxModel, dismiss: () -> Unit) {
    // Keying remember on link resets all five states when a different link is passed in, so typed
    // passwords and old errors never carry over.
    var password by remember(link) { mutableStateOf("") }
    var confirmation by remember(link) { mutableStateOf("") }
    var busy by remember(link) { mutableStateOf(false) }
    var done by remember(link) { mutableStateOf(false) }
    var error by remember(link) { mutableStateOf<String?>(null) }
    // This scope is cancelled when the dialog leaves the composition, which also cancels an
    // in-flight reset request.
    val scope = rememberCoroutineScope()
    // Back press and dismiss requests are ignored while busy, and outside taps never dismiss.
    // SecureOn applies the secure window flag, which keeps the typed passwords out of screenshots
    // and recent-app previews.
    Dialog(
        onDismissRequest = { if (!busy) dismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !busy,
            dismissOnClickOutside = false,
            securePolicy = SecureFlagPolicy.SecureOn
        )
    ) {
        Surface(shape = RoundedCornerShape(28.dp)) {
            // Vertical scrolling plus imePadding keeps the fields and buttons reachable when the
            // keyboard takes up the lower part of the screen.
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .imePadding()
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Icon(
                    if (done) PhIcons.Regular.CheckCircle else PhIcons.Regular.Lock,
                    null,
                    Modifier.size(40.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Text(
                    if (done) "Password changed" else "Reset your password",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall
                )
                // After success the form is replaced entirely, so nothing here can resubmit the
                // one-time token.
                if (done) {
                    Text(
                        "Sign in with your new password. Existing sessions for this account have ended; your other accounts are unchanged."
                    )
                    // Continue only closes the dialog and sends no further request.
                    Button(dismiss, Modifier.fillMaxWidth()) {
                        Text("Continue")
                    }
                } else {
                    Text(link.email, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "Choose a new password of at least 8 characters. This link can be used only once.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    OutlinedTextField(
                        password,
                        {
                            // Input is capped at 1024 characters. Clearing error here hides a
                            // stale server message as soon as the user edits the password.
                            password = it.take(1024)
                            error = null
                        },
                        Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("New password") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )
                    // isError marks a mismatch only once the confirmation is non-empty, so an
                    // untouched field is not shown in red.
                    OutlinedTextField(
                        confirmation,
                        {
                            confirmation = it.take(1024)
                            error = null
                        },
                        Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("Confirm password") },
                        isError = confirmation.isNotEmpty() && password != confirmation,
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )
                    error?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The button is enabled only when idle, the password has at least 8 characters
                    // and both fields match. For example, "abcd1234" typed twice enables it, while
                    // "abc1234" does not. The length counts UTF-16 chars, not visible characters.
                    Button(
                        {
                            // busy is set before launching, so the next recomposition disables
                            // every control before the request finishes.
                            busy = true
                            error = null
                            scope.launch {
                                try {
                                    // A result that is not a JSONObject throws here, and the
                                    // generic handler below turns that into a shown error.
                                    val result = model.api.call(
                                        "auth/reset",
                                        "POST",
                                        json(
                                            "email" to link.email,
                                            "token" to link.token,
                                            "password" to password,
                                            "password_confirmation" to confirmation
                                        ),
                                        authenticated = false
                                    ) as JSONObject
                                    // A missing or false "reset" field counts as a failure, even
                                    // when the call itself returned without error.
                                    if (!result.optBoolean("reset")) {
                                        throw IllegalStateException("The reset was not confirmed. Request a new reset email.")
                                    }
                                    // Both fields are cleared on success, so the password does not
                                    // stay in composition state.
                                    password = ""
                                    confirmation = ""
                                    done = true
                                } catch (thrown: CancellationException) {
                                    // Cancellation is rethrown so the coroutine ends normally and
                                    // no error text is set.
                                    throw thrown
                                } catch (thrown: Exception) {
                                    // Every other failure is shown through userMessage. The fields
                                    // keep their contents, so the user can retry.
                                    error = userMessage(thrown)
                                } finally {
                                    // busy is cleared on every outcome, which re-enables the
                                    // fields and buttons after a failure.
                                    busy = false
                                }
                            }
                        },
                        Modifier.fillMaxWidth(),
                        enabled = !busy && password.length >= 8 && password == confirmation
                    ) {
                        // While the request runs, a small spinner replaces the label.
                        if (busy) CircularProgressIndicator(
                            Modifier.size(20.dp),
                            strokeWidth = 2.dp
                        ) else Text("Save new password")
                    }
                    // Cancel is disabled while busy, matching the dialog's own dismiss rules.
                    TextButton(dismiss, Modifier.fillMaxWidth(), enabled = !busy) {
                        Text("Cancel")
                    }
                }
            }
        }
    }
}

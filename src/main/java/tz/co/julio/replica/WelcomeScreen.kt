/*
 * Two Compose screens for app start and phone onboarding. WelcomeScreen types a branding line
 * under the logo, then either calls done or hands off to OpeningIntro, depending on showIntro.
 * PhoneSetup shows a dialog that checks the phone number with AuthValidation and reports any error
 * through model.authFields. When the number passes, it sends the phone and both toggles to
 * model.action, carrying over the account's other preference values or defaults.
 */
package tz.co.julio.replica

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun WelcomeScreen(showIntro: Boolean = false, done: () -> Unit) {
    var text by remember { mutableStateOf("") }
    var brandingDone by remember { mutableStateOf(false) }
    // Keyed on Unit, so the typing runs once while this screen stays in composition. The line has
    // 18 characters, so brandingDone flips after about 18 × 28 + 120 = 624 ms.
    LaunchedEffect(Unit) {
        // Types the branding line out one character at a time
        for (char in "Powered by Velmora") {
            text += char
            delay(28)
        }
        delay(120)
        brandingDone = true
    }
    // Keyed on both values, so the check runs again if showIntro changes after the typing ends;
    // done fires here only when no intro is requested.
    LaunchedEffect(brandingDone, showIntro) {
        if (brandingDone && !showIntro) done()
    }
    // When the intro is wanted, done is passed on to OpeningIntro instead of being called here.
    if (showIntro && brandingDone) {
        OpeningIntro(done)
        // Returning skips the logo Box, so the intro fully replaces the splash.
        return
    }
    Box(Modifier.fillMaxSize().systemBarsPadding(), contentAlignment = Alignment.TopStart) {
        Image(painterResource(R.drawable.replica_logo), "Ciao", Modifier.size(96.dp).align(Alignment.Center))
        // Shows the partly typed line; each character appended above recomposes this text.
        Text(text, Modifier.align(Alignment.BottomCenter).padding(bottom = 20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable fun PhoneSetup(state: InboxState, model: InboxModel) {
    var phone by remember { mutableStateOf("") }
    // Both toggles start on and stay local until Continue is pressed.
    var discovery by remember { mutableStateOf(true) }
    var sms by remember { mutableStateOf(true) }
    // Called once when the dialog first composes, not on each recomposition.
    LaunchedEffect(Unit) { model.settings() }
    // An empty dismiss handler means tapping outside or pressing back cannot close the dialog; the
    // button is the only way on.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            Button(
                enabled = !state.loading,
                onClick = {
                    // Only the phone result is used; the other fields get values that always pass
                    val errors = AuthValidation.check("register", "x", "x@example.com", phone, "12345678", "12345678")
                    val phoneError = errors["phone"]
                    if (phoneError != null) model.authFields(mapOf("phone" to phoneError)) else {
                        // Null when there is no account or it has no preferences object; each
                        // field below then falls back to true or "around".
                        val preferences = state.account?.optJSONObject("preferences")
                        model.action(
                            "profile/preferences",
                            json(
                                "phone" to phone,
                                "phone_discoverable" to discovery,
                                "share_phone_with_contacts" to sms,
                                "allow_calls" to (preferences?.optBoolean("allow_calls", true) ?: true),
                                "share_status" to (preferences?.optBoolean("share_status", true) ?: true),
                                "availability" to (preferences?.optString("availability", "around") ?: "around"),
                            ),
                            refresh = true,
                        )
                    }
                },
            ) { if (state.loading) CircularProgressIndicator(Modifier.size(20.dp)) else Text(copyText("Continue")) }
        },
        icon = { Icon(Icons.Default.Phone, null) },
        title = { Text(copyText("Add your phone")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                AuthInput(phone, {
                    phone = it
                    // Clears the stored phone error on every edit, so an old message goes away as
                    // soon as the user types.
                    model.clearError("phone")
                }, "Phone · with country code", error = state.fieldErrors["phone"], type = KeyboardType.Phone)
                ToggleRow("Let people find me by phone", discovery) { discovery = it }
                ToggleRow("Share number with my direct chats", sms) { sms = it }
            }
        },
    )
}

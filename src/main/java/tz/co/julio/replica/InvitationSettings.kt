/*
 * Renders two settings cards: one shows the signed-in account's invitation code with copy and
 * share actions, and one redeems someone else's code. The local refresh() fetches the account's
 * invitation data and is shared by the first load, the retry button and the reload after a
 * redemption. Code and input state are keyed on the user id and token, so a session change
 * discards them and reloads. Every failure becomes one feedback line via userMessage, while
 * coroutine cancellation is rethrown.
 */
package tz.co.julio.replica

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.CancellationException

@Composable fun InvitationSettings(model: InboxModel, activity: MainActivity) {
    // The token is read once per composition, and the fetch and redeem closures send this captured
    // value.
    val credential = model.app.session.token
    // Because this is keyed on user id and token, switching account or token resets the loaded
    // data to null, which shows the spinner or the retry button again.
    val data = remember(model.app.session.userId, credential) { mutableStateOf<JSONObject?>(null) }
    val code = remember(model.app.session.userId, credential) { mutableStateOf("") }
    // Unlike data and code, these flags are not keyed, so they outlive a session change.
    val busy = remember { mutableStateOf(false) }
    val fetching = remember { mutableStateOf(false) }
    val feedback = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Loads the own invitation data; a response without a well-formed code counts as a failure.
    suspend fun refresh() {
        // The fetching flag selects the spinner over the retry button, and finally clears it even
        // when the call or the check throws.
        fetching.value = true
        try {
            val value = model.api.call("sparks/invitations", credential = credential)
            val referral = value.optString("code")
            // Any code other than 12 upper-case letters or digits throws before assignment, so
            // data keeps its previous value. For example, "ab12" is rejected and "AB12CD34EF56" is
            // accepted.
            if (!referral.matches(Regex("[A-Z0-9]{12}"))) error("Invitation service unavailable. Please retry.")
            data.value = value
        } finally { fetching.value = false }
    }
    // The effect restarts whenever the user id or token changes. Cancellation is rethrown so it is
    // not reported to the user as an error.
    LaunchedEffect(model.app.session.userId, credential) {
        try { refresh() } catch (error: CancellationException) { throw error } catch (error: Exception) { feedback.value = userMessage(error) }
    }
    Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.primaryContainer) { Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Icon(PhIcons.Regular.PersonAddAlt1, null, Modifier.size(30.dp))
        Text("Better with your people", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Share your invitation code. When another verified account redeems it, you both receive 5 Sparks.", style = MaterialTheme.typography.bodyMedium)
        // The let block yields Unit, so the elvis branch runs only while data is null. A stored
        // code is already known to be well-formed here, because refresh() stores nothing else.
        data.value?.optString("code")?.let { referral ->
            Text(referral, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The text "Ciao invitation" is only the clip's label; the copied content is the
                // code itself.
                OutlinedButton({ activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Ciao invitation", referral)); feedback.value = "Invitation code copied" }) { Text("Copy code") }
                // The shared message embeds the code and a download link resolved against the API
                // origin.
                Button({ activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Join me on Ciao. Enter invitation code $referral in Settings → Invite & earn Sparks; we both receive 5 Sparks. ${model.api.origin.resolve("download/android")}"), "Invite to Ciao")) }) { Text("Invite") }
            }
            // A missing "invited" field shows as 0.
            Text("${data.value?.optInt("invited") ?: 0} successful invitations", style = MaterialTheme.typography.labelLarge)
        } ?: if (fetching.value) CircularProgressIndicator(Modifier.size(24.dp)) else OutlinedButton({ scope.launch { try { feedback.value = null; refresh() } catch (error: CancellationException) { throw error } catch (error: Exception) { feedback.value = userMessage(error) } } }) { Text("Try again") }
    } }
    Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) { Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text("Have an invitation coupon?", style = MaterialTheme.typography.titleMedium)
        Text("Each account can redeem one other person's code. Your own code cannot be redeemed by you.", style = MaterialTheme.typography.bodySmall)
        // Once the server reports "redeemed" as true, the input and claim button are hidden.
        if (data.value?.optBoolean("redeemed") == true) Text("Your invitation reward has been claimed.", color = MaterialTheme.colorScheme.primary) else {
            // Each keystroke is normalised; for example, "ab-12 cd" becomes "AB12CD".
            OutlinedTextField(code.value, { code.value = invitationCodeInput(it) }, Modifier.fillMaxWidth(), enabled = !busy.value, singleLine = true, label = { Text("Invitation code") })
            // Claiming is allowed only after the own data has loaded, with no request in flight
            // and exactly 12 characters entered. A success triggers refresh() so the "redeemed"
            // flag can hide the form, and finally re-enables the controls.
            Button({ busy.value = true; feedback.value = null; scope.launch { try { model.api.call("sparks/invitations/redeem", "POST", json("code" to code.value), credential = credential); feedback.value = "5 Sparks for you and 5 for your inviter. Enjoy!"; refresh() } catch (error: CancellationException) { throw error } catch (error: Exception) { feedback.value = userMessage(error) } finally { busy.value = false } } }, Modifier.fillMaxWidth(), enabled = data.value != null && !busy.value && code.value.length == 12) { if (busy.value) CircularProgressIndicator(Modifier.size(20.dp)) else Text("Claim 5 Sparks") }
        }
    } }
    // One shared message line serves the copy, load, retry and redeem actions, and the latest one
    // wins.
    feedback.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
}

// Keeps only ASCII letters and digits, at most 12 of them, upper-cased.
fun invitationCodeInput(value: String) = value.filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' }.take(12).uppercase(Locale.ROOT)

/*
 * Decides what the SMS conversation screen shows for one number: a blocked-sender notice or the
 * thread behind a lock gate. The block check is re-run whenever the smsBlocks changes flow emits,
 * so the screen switches between the two branches in place.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

// Shows the blocked-contact notice with its unblock control when the sender is blocked,
// and otherwise wraps the unlocked thread in the lock gate.
@Composable
fun NativeSmsThread(state: InboxState, model: InboxModel, activity: MainActivity, initialNumber: String, initialBody: String, onData: () -> Unit, onSubmitted: () -> Unit, standalone: Boolean = false) {
    // The collected value is used only as a remember key, so any new emission forces the block
    // check below to be recomputed.
    val blockChanges by model.app.smsBlocks.changes.collectAsStateWithLifecycle()
    // Cached until the number or the changes value differs, so blocked() is not called on every
    // recomposition.
    val blocked = remember(initialNumber, blockChanges) { model.app.smsBlocks.blocked(initialNumber) }
    // Keyed on the number, so opening another thread resets the review dialog to closed.
    var reviewBlock by remember(initialNumber) { mutableStateOf(false) }
    if (blocked) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(PhIcons.regular.block, contentDescription = null, modifier = Modifier.size(40.dp))
            Spacer(Modifier.height(16.dp))
            Text(copyText("SMS contact blocked"), style = MaterialTheme.typography.titleLarge)
            Text(copyText("Messages and notifications from this sender are blocked in Ciao on this phone."))
            TextButton(onClick = { reviewBlock = true }) { Text(copyText("Review / unblock")) }
        }
        // The dialog is composed over the notice, and its dismiss callback clears the flag to hide
        // it again.
        if (reviewBlock) SmsBlockConfirmation(initialNumber, model) { reviewBlock = false }
        // Returning here keeps the lock gate and thread from being composed for a blocked sender.
        return
    }
    SmsLockGate(
        number = initialNumber,
        model = model,
        activity = activity,
        onData = if (standalone) null else onData,
    ) {
        UnlockedSmsThread(state, model, activity, initialNumber, initialBody, onData, onSubmitted, standalone)
    }
}

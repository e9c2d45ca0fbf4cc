/*
 * Lists the accounts saved on this phone in a bottom sheet, ordered by AccountActiveComparator
 * around the signed-in id, and sends every switch, add or cancel to
 * MainActivity.changeReplicaAccount. Signing an account out is a two-step path: a row's icon
 * stores that account in removing, which opens a confirm dialog, and confirming launches
 * removeSavedAccount. That call receives all of the sheet's state holders, so it can report an
 * error, clear busy and move revision. Both the saved list and the adding flag are remembered
 * under revision, so they are read again only when revision changes.
 */
package tz.co.julio.replica

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The accounts saved on this phone: switch to one, add one (at most five), or sign one out of this
 * phone. While an account is being added, Cancel returns to the account it was added from.
 */
@Composable
fun AccountsSheet(model: InboxModel, activity: MainActivity, dismiss: () -> Unit) {
    // The collected inbox state supplies the signed-in user, which drives the fallback row and
    // whether the Add button shows.
    val state = model.state.collectAsState()
    // Key for the two remembered reads below; it is handed to removeSavedAccount along with the
    // other holders.
    val revision = remember { mutableIntStateOf(0) }
    // The account whose sign-out dialog is open; null means no dialog.
    val removing = remember { mutableStateOf<SavedAccount?>(null) }
    // Message shown under the rows; each new sign-out attempt clears it first.
    val error = remember { mutableStateOf<String?>(null) }
    // True from the moment a sign-out is confirmed; while set, the dialog cannot be dismissed and
    // the Add button and all sign-out icons are disabled.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Read on each composition; rows compare their owner with it to decide which one is current.
    val active = model.app.session.userId
    // Read again whenever an account is removed.
    val accounts = remember(revision.intValue) {
        // A failing read shows no saved rows instead of throwing out of composition.
        runCatching { model.app.session.accounts.list() }.getOrDefault(emptyList()).sortedWith(AccountActiveComparator(active))
    }
    // A positive returnOwner() means an add is in progress from another account, which brings up
    // the Cancel button; a failing read counts as not adding.
    val adding = remember(revision.intValue) { runCatching { model.app.session.accounts.returnOwner() > 0 }.getOrDefault(false) }
    StableBottomSheet(dismiss) {
        Column(Modifier.navigationBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                lambdaSwitchAccountIcon()
                Text(copyText("Accounts"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            }
            // If the signed-in user has no saved entry with the same id, a row built from the live
            // state stands in for it, with a no-op tap and no sign-out icon.
            state.value.user?.takeIf { user -> accounts.none { it.owner == user.optInt("id") } }?.let { user ->
                AccountRow(model, user.optString("name"), user.optString("replica_id"), true, {}, null)
            }
            accounts.forEach { account ->
                val current = account.owner == active
                // Tapping the current row does nothing; AccountRow also disables its click for it.
                AccountRow(model, account.name, account.replicaId, current, {
                    if (!current) activity.changeReplicaAccount(model, account.owner)
                }, if (current || busy.value) null else ({ removing.value = account }))
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // Adding an account is offered only while signed in, and not while accounts are busy
            // or a sign-out runs.
            if (state.value.user != null) Button(
                { activity.changeReplicaAccount(model) }, Modifier.fillMaxWidth(),
                enabled = !model.accountsBusy && !busy.value, content = lambdaAddAccountButtonContent,
            )
            // Cancel passes cancelAdd = true so the activity returns to the account the add
            // started from.
            if (adding) OutlinedButton(
                { activity.changeReplicaAccount(model, cancelAdd = true) }, Modifier.fillMaxWidth(),
                enabled = !model.accountsBusy, content = lambdaCancelButtonContent,
            )
        }
    }
    // Outside taps and back are ignored while busy, so the dialog stays up until the removal
    // reports back.
    removing.value?.let { account ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) removing.value = null },
            icon = lambdaLogoutIcon,
            title = { Text(copyText("Sign out ${account.name}?")) },
            text = lambdaSignOutDescription,
            confirmButton = {
                TextButton({
                    // Set before the coroutine starts, so both dialog buttons disable on the next
                    // composition.
                    busy.value = true
                    error.value = null
                    // The active id captured at composition is passed along with every holder the
                    // removal needs to update.
                    scope.launch { removeSavedAccount(active, model, account, state, revision, removing, error, busy) }
                }, enabled = !busy.value) { Text(copyText("Sign out")) }
            },
            dismissButton = { TextButton({ removing.value = null }, enabled = !busy.value) { Text(copyText("Cancel")) } },
        )
    }
}

/**
 * One account line, with initials-only Avatar because no url is given. The row is clickable only
 * when it is not current and accounts are not busy. The subtitle reads Signed in for the current
 * account and shows the replica id otherwise. The sign-out icon appears only when signOut is
 * non-null, and its content description names the account for screen readers.
 */
@Composable
private fun AccountRow(model: InboxModel, name: String, replicaId: String, current: Boolean, choose: () -> Unit, signOut: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !current && !model.accountsBusy, onClick = choose).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(null, name, model, 40)
        Column(Modifier.weight(1f)) {
            Text(name, fontWeight = if (current) FontWeight.Bold else FontWeight.Normal)
            Text(if (current) copyText("Signed in") else replicaId, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        signOut?.let { IconButton(it, Modifier.semantics { contentDescription = "Sign out $name" }, content = lambdaLogoutIcon) }
    }
}

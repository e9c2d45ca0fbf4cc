/*
 * Builds a security checkup screen from synced account data and local phone permissions.
 * accountSecurityChecks turns the account JSON in InboxState and three permission flags into six
 * SecurityCheck rows. SecurityCheckup reads those flags from the activity, counts the ready rows
 * for a progress bar and shows each row as a tappable card. A revision counter is bumped on
 * resume, on refresh and after a contacts permission request, so the contacts permission is read
 * again. Tapping a row passes its section name to open, except the contacts row, which first shows
 * an explanation dialog.
 */
package tz.co.julio.replica

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect

/**
 * Each check's ready value is true, false or null; null appears only when account or profile data
 * is absent and the row reads as still checking. The fourth SecurityCheck argument is the section
 * name that SecurityCheckup passes to open when the row is tapped.
 */
fun accountSecurityChecks(
    state: InboxState,
    contacts: Boolean,
    notifications: Boolean,
    callPopups: Boolean,
): List<SecurityCheck> {
    val account = state.account
    val profile = account?.optJSONObject("profile")
    // A missing devices or web_sessions array counts as 0, so an account without either array
    // still passes the devices check (0 + 0 <= 1).
    val devices = account?.optJSONArray("devices")?.length() ?: 0
    val browserSessions = account?.optJSONArray("web_sessions")?.length() ?: 0
    // When an account is present, its push_registered value is used, with state.pushRegistered as
    // the default if the key is absent. With no account at all, the local flag is used directly.
    val pushRegistered = account?.optBoolean("push_registered", state.pushRegistered) ?: state.pushRegistered
    // Call alerts count as ready only when all three conditions hold, so any single missing one
    // marks the row not ready.
    val callsReady = notifications && callPopups && pushRegistered
    // Row order here is display order. For the devices row, 1 app session plus 0 browser sessions
    // is ready, while 1 plus 1 is not, because the total exceeds one.
    return listOf(
        SecurityCheck(
            "Recovery email",
            when { profile == null -> "Checking your account…"; profile.optBoolean("email_verified") -> "Verified. Keep access to this email for account recovery."; else -> "Review and verify your recovery email." },
            profile?.optBoolean("email_verified"), "Profile",
        ),
        SecurityCheck(
            "Two-step verification",
            when { account == null -> "Checking your account…"; account.optBoolean("mfa_enabled") -> "An authentication code is required when signing in."; else -> "Add an authentication code for stronger sign-in protection." },
            account?.optBoolean("mfa_enabled"), "Account security",
        ),
        SecurityCheck(
            "App and chat locks",
            if (state.appLockEnabled) "App lock enabled. Review PIN and biometric options." else "Optional: protect this phone with a Ciao PIN and biometrics.",
            state.appLockEnabled, "App & chat locks",
        ),
        SecurityCheck(
            "Signed-in devices",
            account?.let { "$devices app session(s) · $browserSessions browser session(s). Review devices you do not recognise." } ?: "Checking your account…",
            account?.let { devices + browserSessions <= 1 }, "Devices & activity",
        ),
        SecurityCheck(
            "Message and call alerts",
            when {
                // The first failing condition wins, so a denied notification permission hides the
                // pop-up and push messages even if those also fail.
                !notifications -> "Review notification permission and your Ciao preferences."
                !callPopups -> "Allow incoming-call pop-ups so calls can be visible in the background."
                !pushRegistered -> "Phone permission is allowed. Server push registration is not yet confirmed."
                else -> "Notification permission and push registration are enabled. Test a background call on this phone."
            },
            callsReady, "Notifications",
        ),
        SecurityCheck(
            "Contact names",
            if (contacts) "Contacts access is allowed for saved names and discovery." else "Optional: allow Contacts to show saved names instead of numbers.",
            contacts, "Contacts permission",
        ),
    )
}

@Composable
fun SecurityCheckup(state: InboxState, model: InboxModel, activity: MainActivity, open: (String) -> Unit) {
    // Bumped on resume and after a permission request so the permission checks are read again.
    var revision by remember { mutableIntStateOf(0) }
    var contactsExplain by remember { mutableStateOf(false) }
    // Returning from system settings triggers resume, which bumps revision so a permission changed
    // there is reread.
    LifecycleResumeEffect(Unit) { revision++; onPauseOrDispose {} }
    // Only the contacts permission is cached by revision. The alert permissions below are queried
    // again on every recomposition.
    val contacts = remember(revision) {
        ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
    }
    // Notifications require both the system permission and the in-app session preference. Call
    // pop-ups require both the pop-up and the full-screen permissions.
    val checks = accountSecurityChecks(
        state, contacts,
        Alerts.allowed(activity) && model.app.session.notifications,
        Alerts.callPopupsAllowed(activity) && Alerts.fullScreenAllowed(activity),
    )
    // A null ready value counts as not ready here.
    val ready = checks.count { it.ready == true }

    Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = .5f)) {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(PhIcons.regular.security, null, Modifier.size(36.dp), MaterialTheme.colorScheme.primary)
            Text("Your security checkup", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text("$ready of ${checks.size} checks ready", style = MaterialTheme.typography.titleSmall)
            // checks always has six entries, so the divisor is never zero; for example, 4 ready
            // gives 4 / 6 ≈ 0.67.
            LinearProgressIndicator({ ready.toFloat() / checks.size }, Modifier.fillMaxWidth())
            Text(
                if (state.offline) "Offline: account details may be saved from an earlier sync. Phone permissions are checked locally."
                else "A practical review of this account and this phone. Optional protections are your choice.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    for (check in checks) {
        Surface(
            onClick = { if (check.section == "Contacts permission") contactsExplain = true else open(check.section) },
            shape = RoundedCornerShape(20.dp), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (check.ready == true) PhIcons.regular.checkCircle else PhIcons.regular.info, null,
                    tint = if (check.ready == true) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Column(Modifier.weight(1f)) {
                    Text(check.title, fontWeight = FontWeight.SemiBold)
                    Text(check.detail, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Icon(PhIcons.default.chevronRight, null, Modifier.size(20.dp))
            }
        }
    }
    // Besides calling model.settings(), the click bumps revision so the contacts permission is
    // reread. The button is disabled while state.loading is true.
    OutlinedButton(onClick = { model.settings(); revision++ }, Modifier.fillMaxWidth(), enabled = !state.loading) {
        Text("Refresh security details")
    }
    // Continue closes the dialog before requesting READ_CONTACTS. The request callback bumps
    // revision so the row reflects the user's answer. Not now and outside dismissal only close the
    // dialog.
    if (contactsExplain) AlertDialog(
        onDismissRequest = { contactsExplain = false },
        confirmButton = { TextButton(onClick = {
            contactsExplain = false
            activity.requirePermissions(arrayOf(Manifest.permission.READ_CONTACTS)) { revision++ }
        }) { Text("Continue") } },
        dismissButton = { TextButton(onClick = { contactsExplain = false }) { Text("Not now") } },
        icon = { Icon(PhIcons.regular.users, null) },
        title = { Text("Allow Contacts?") },
        text = { Text("This lets Ciao recognise contacts on this phone so saved names and installed-app discovery are easier. Selected address-book data can be sent to Ciao to find matching contacts; this is your choice and can be denied.") },
    )
}

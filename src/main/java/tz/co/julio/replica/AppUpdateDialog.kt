/*
 * Renders the update flow as one AlertDialog driven by AppUpdates.state. Each composition computes
 * whether the release is newer, asks UpdatePolicy for the single action, and derives the title,
 * body and both buttons from that action and the phase. Every button calls back into AppUpdates,
 * which changes the state and so the dialog. The notes flag swaps the details for the release's
 * change list and reduces the buttons to one Back.
 */
package tz.co.julio.replica

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The app update dialog: what the check found, the download's progress and the install, with the one
 * action UpdatePolicy gives for the phase. The release notes open in place of the details.
 */
@Composable
fun AppUpdateDialog(updates: AppUpdates, activity: MainActivity) {
    // Collected as state, so any change from AppUpdates redraws the dialog.
    val state by updates.state.collectAsState()
    // Nothing is drawn until AppUpdates sets dialog.
    if (!state.dialog) return
    val release = state.release
    // False when there is no release, as well as when newer() says no.
    val newer = release?.newer(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT) == true
    // The one action of this phase picks both the title and the confirm button.
    val action = UpdatePolicy.action(state.phase, newer, state.fallback)
    // Uses the transfer size when known, else the release size, else 0, in mebibytes to one
    // decimal: 15_728_640 bytes gives 15.0.
    val size = "%.1f".format((state.transferBytes.takeIf { it > 0 } ?: release?.bytes ?: 0L) / 1_048_576.0)
    AlertDialog(
        onDismissRequest = updates::dismiss,
        // A check that found nothing has no title: its message says why.
        title = when {
            // Checked in order: a running check wins over notes, and both win over the
            // action-based titles.
            state.checking -> "Checking your update"
            state.notes -> "What’s new"
            action == UpdateAction.INSTALL -> "Ready when you are"
            action == UpdateAction.WAIT -> "Your update is on its way"
            newer -> "A fresher Ciao"
            state.current -> "You’re up to date"
            else -> null
        }?.let { title -> { Text(copyText(title)) } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The version heading appears only for a newer release.
                release?.takeIf { newer }?.let { Text("Ciao ${it.version}", style = MaterialTheme.typography.titleMedium) }
                if (state.notes && release != null) {
                    // An empty change list still gets a line so the notes view is never blank.
                    if (release.changes.isEmpty()) Text(copyText("This release includes improvements to Ciao."))
                    release.changes.forEach { Text("• ${it.text}") }
                } else {
                    // The phase picks the explanation; any phase not listed shows a general line
                    // only when a newer release exists.
                    when (state.phase) {
                        "starting", "downloading" -> Text(copyText("Keep using Ciao. The download continues in the background."))
                        "paused" -> Text(copyText("Waiting for a connection. The download resumes automatically."))
                        "verifying" -> Text(copyText(if (state.delta) "Rebuilding and verifying your update." else "Verifying the package and signature."))
                        "ready", "installing" -> Text(copyText("Install over Ciao. Your chats and settings stay. Android will ask you to confirm."))
                        else -> if (newer) Text(copyText("Ciao checks for a smaller download first. Your chats stay. Android asks before installation."))
                    }
                    // Progress and size show while waiting, except during install, where the
                    // system takes over.
                    if (action == UpdateAction.WAIT && state.phase != "installing") {
                        // The lambda form reads progress at draw time.
                        LinearProgressIndicator({ state.progress }, Modifier.fillMaxWidth())
                        Text(formatCopy(if (state.delta) "Smaller download · {size} MB" else "Full package · {size} MB", "size" to size))
                    }
                    // Any error is shown through copyText below the phase text.
                    state.error?.let { Text(copyText(it), color = MaterialTheme.colorScheme.error) }
                    // Notes can be opened only for a newer release and not while a download runs.
                    if (newer && action != UpdateAction.WAIT) TextButton({ updates.notes(true) }) { Text(copyText("What’s new")) }
                }
            }
        },
        confirmButton = {
            if (state.notes) TextButton({ updates.notes(false) }) { Text(copyText("Back to update")) }
            else if (!state.checking) when (action) {
                // The false argument is passed on to updates.download.
                UpdateAction.DOWNLOAD -> TextButton({ updates.download(false) }) { Text(copyText("Download update")) }
                UpdateAction.INSTALL -> TextButton({ updates.install(activity) }) { Text(copyText("Install update")) }
                // While waiting, OK only closes the dialog; the download continues.
                UpdateAction.WAIT -> TextButton(updates::dismiss) { Text(copyText("OK")) }
                // Retry and Check again both call updates.retry.
                UpdateAction.RETRY -> TextButton(updates::retry) { Text(copyText("Retry")) }
                UpdateAction.FULL -> TextButton(updates::downloadFull) { Text(copyText("Download full update")) }
                UpdateAction.CHECK -> TextButton(updates::retry) { Text(copyText("Check again")) }
            }
        },
        dismissButton = {
            when {
                // The notes view has no dismiss button; Back is its only way out.
                state.notes -> Unit
                // Cancel stops the download; it is offered only while waiting and not during
                // install.
                action == UpdateAction.WAIT && state.phase != "installing" -> TextButton(updates::cancelDownload) { Text(copyText("Cancel")) }
                // A newer release offers Later; anything else offers Not now, which just
                // dismisses.
                newer -> TextButton(updates::later) { Text(copyText("Later")) }
                else -> TextButton(updates::dismiss) { Text(copyText("Not now")) }
            }
        },
    )
}

/*
 * Shows a bottom sheet of attachment choices for a chat, where each row hands a tap to one
 * callback supplied by the caller. The caller owns all behavior: this code only lays out the rows
 * and passes dismiss to the sheet for its own close handling. The Poll row appears only when a
 * poll callback is given.
 */
package tz.co.julio.replica

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material.icons.rounded.Poll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Tapping a row does not call dismiss here, so if the sheet should close after a choice, that
 * callback must close it. poll defaults to null, so callers that omit it get a menu without a Poll
 * row.
 */
@Composable
internal fun ChatAttachmentMenu(
    gallery: () -> Unit,
    camera: () -> Unit,
    files: () -> Unit,
    plan: () -> Unit,
    poll: (() -> Unit)? = null,
    dismiss: () -> Unit,
) {
    StableBottomSheet(onDismiss = dismiss) {
        // Scrolling keeps every row reachable on short screens or in landscape.
        // navigationBarsPadding lifts the last row above the system navigation bar, and 20 dp of
        // extra space is added below that.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).navigationBarsPadding().padding(bottom = 20.dp),
        ) {
            Text(
                "Add to your conversation",
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            // Icons pass a null contentDescription, which marks them as decorative, so each row is
            // named by its headline text.
            ListItem(
                leadingContent = { Icon(Icons.Rounded.PhotoLibrary, null) },
                headlineContent = { Text("Photos and files from gallery") },
                supportingContent = { Text("Send an existing photo or an SD Slot file as an Original document.") },
                modifier = Modifier.clickable(onClick = gallery),
            )
            ListItem(
                leadingContent = { Icon(Icons.Rounded.PhotoCamera, null) },
                headlineContent = { Text("Camera") },
                supportingContent = { Text("Capture a poster, a bill, or check-in proof.") },
                modifier = Modifier.clickable(onClick = camera),
            )
            ListItem(
                leadingContent = { Icon(Icons.Rounded.AttachFile, null) },
                headlineContent = { Text("Document") },
                supportingContent = { Text("Send an original PDF, ticket pass, or any file file.") },
                modifier = Modifier.clickable(onClick = files),
            )
            // Separates the three rows for attaching content from the plan and poll actions below.
            HorizontalDivider(modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
            ListItem(
                leadingContent = { Icon(Icons.Rounded.AutoAwesome, null) },
                headlineContent = { Text("Trip plan") },
                supportingContent = { Text("Generate an AI itinerary preview here.") },
                modifier = Modifier.clickable(onClick = plan),
            )
            // poll is a val parameter, so after this null check it smart-casts to a non-null () ->
            // Unit for clickable.
            if (poll != null) {
                ListItem(
                    leadingContent = { Icon(Icons.Rounded.Poll, null) },
                    headlineContent = { Text("Poll") },
                    supportingContent = { Text("Ask friends to vote on options at once.") },
                    modifier = Modifier.clickable(onClick = poll),
                )
            }
        }
    }
}

/*
 * Draws a highlighted list row that opens the user's chat with themselves. The avatar and name
 * come from the inbox model's state, and tapping anywhere on the row calls open.
 */
package tz.co.julio.replica

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

@Composable
fun SelfChatContact(model: InboxModel, open: () -> Unit) {
    // Collecting the flow as state makes the row redraw whenever the model's state changes.
    val state by model.state.collectAsState()
    ListItem(
        leadingContent = { Avatar(state.user?.optString("avatar_url") ?: "", state.user?.optString("name") ?: "", model, 44) },
        headlineContent = { Text("Message yourself", fontWeight = FontWeight.SemiBold) },
        supportingContent = { Text("Saved messages and replies between your devices") },
        trailingContent = { Text("You") },
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = .35f)),
        modifier = Modifier.fillMaxWidth().clickable(onClick = open),
    )
}

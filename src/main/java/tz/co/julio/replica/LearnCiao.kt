/*
 * Shows a searchable list of guides and swaps it for a single guide's step-by-step sheet when a
 * row is tapped, all inside one scrolling column. The search text and the open guide are the only
 * state: tapping a row sets the open guide, the sheet's dismiss clears it, and Try it leaves the
 * screen.
 */
package tz.co.julio.replica

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Learn Ciao, opened from Settings: the guides a search finds (all of them for none). A guide shows
 * a step at a time; its Try it opens the guide's destination and closes the list.
 */
@Composable
internal fun LearnCiao(model: InboxModel, close: () -> Unit) {
    // rememberSaveable keeps the typed search across activity recreation.
    var query by rememberSaveable { mutableStateOf("") }
    // The open guide uses plain remember, so after recreation the screen comes back to the list.
    var open by remember { mutableStateOf<LearnLesson?>(null) }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // A delegated var cannot be smart-cast, so this val copy lets the lambda below use the
        // guide as non-null.
        val chosen = open
        // The destination is opened before close() runs, so the navigation is requested while this
        // screen still exists.
        if (chosen != null) LearnLessonSheet(chosen, { open = null }) { model.openExtraDestination(chosen.destination); close() }
        else {
            Text(copyText("Small guides. Useful discoveries. Replay any time."), color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = { Text(copyText("Search guides")) }, singleLine = true)
            // The search runs again on each recomposition, so the list follows every keystroke.
            val found = LearnCatalog.search(query)
            // The list below then draws nothing, so this line is all that shows.
            if (found.isEmpty()) Text(copyText("No guides match your search."), color = MaterialTheme.colorScheme.onSurfaceVariant)
            found.forEach { lesson ->
                ListItem(headlineContent = { Text(copyText(lesson.title)) }, supportingContent = { Text(copyText(lesson.category)) }, modifier = Modifier.clickable { open = lesson })
            }
        }
    }
}

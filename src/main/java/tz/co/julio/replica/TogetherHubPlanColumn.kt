/*
 * Renders one hub item as a card: a header with the kind label and capitalized status, the title,
 * a progress bar for plan items only, and a footer with avatars and a step count. Steps come from
 * the item's "steps" array, and togetherState decides which count as done. The count's wording
 * depends on the item's kind.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.json.JSONObject

@Composable
internal fun ColumnScope.Content(item: JSONObject, model: InboxModel) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(
                togetherKind(item),
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall
            )
            Text(
                item.optString("status").replaceFirstChar { it.uppercase() },
                style = MaterialTheme.typography.labelSmall
            )
        }
        Text(
            item.optString("title"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold
        )
        // A missing steps array gives an empty list, so both counts below become zero.
        val steps = item.optJSONArray("steps")?.let { objects(it) } ?: emptyList()
        val done = steps.count { togetherState(it) == "done" }
        if (item.optString("kind") == "plan") {
            // Share of finished steps; an empty plan counts as zero progress
            val progress = remember(steps, done) { { done.toFloat() / steps.size.coerceAtLeast(1).toFloat() } }
            LinearProgressIndicator(
                progress,
                Modifier.fillMaxWidth()
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
        ) {
            TogetherAvatars(item, model)
            // Pushes the count text to the far end of the row.
            Spacer(Modifier.weight(1f))
            Text(
                if (item.optString("kind") == "plan") "$done/${steps.size} finished" else "${steps.size} ${if (item.optString("kind") == "decision") "options" else "proposals"}",
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

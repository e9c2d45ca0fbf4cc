/*
 * Shows a row of filter chips, one per avatar preset. The chip whose seed equals selected is shown
 * as chosen, and a tap passes that seed to choose.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** The avatar preset a group template gives the groups made from it. */
@Composable
fun GroupAvatarPicker(selected: String, model: InboxModel, choose: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The label is the seed with its first letter capitalised, such as "diamond" becoming
        // "Diamond", passed through copyText.
        listOf("circle", "square", "diamond").forEach { seed -> FilterChip(selected == seed, { choose(seed) }, { Text(copyText(seed.replaceFirstChar(Char::uppercase))) }) }
    }
}

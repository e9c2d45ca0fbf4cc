package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A still sketch of a Ciao screen for a guide: in a "chat" scene the labels are two messages and
 * the send button; in other scenes each label is a row of that screen.
 */
@Composable
fun LearnDemo(scene: String, labels: List<String>) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(22.dp), MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            labels.forEachIndexed { index, label ->
                val mine = scene == "chat" && index % 2 == 1
                Surface(
                    Modifier.align(if (mine) Alignment.End else Alignment.Start),
                    RoundedCornerShape(16.dp),
                    if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                ) { Text(copyText(label), Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) }
            }
        }
    }
}

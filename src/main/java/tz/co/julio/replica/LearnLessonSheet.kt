/*
 * Shows one guide as a card that pages through its steps, with buttons that change the current
 * step index or hand control back to the caller. The index decides the sketch, the text, the
 * counter and which buttons appear.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * One guide, a step at a time: its title, the step's sketch and words, then Not now, and Try it
 * where the guide has somewhere to start.
 */
@Composable
fun LearnLessonSheet(lesson: LearnLesson, onDismiss: () -> Unit, onScan: (() -> Unit)? = null) {
    // The index is keyed on lesson.id, so a different guide starts again at step 0. It is not
    // saved across recreation.
    var index by remember(lesson.id) { mutableIntStateOf(0) }
    // A guide with no steps would throw here, so every lesson needs at least one step.
    val step = lesson.steps[index]
    Card(Modifier.fillMaxWidth().padding(16.dp)) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(copyText("How it works"), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            Text(copyText(lesson.title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            LearnDemo(step.scene, step.labels)
            // The counter is one-based: index 0 of a three-step guide reads "1/3".
            Text("${index + 1}/${lesson.steps.size} · ${copyText(step.title)}", fontWeight = FontWeight.SemiBold)
            Text(copyText(step.body), style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onDismiss) { Text(copyText("Not now")) }
                // Back shows from the second step on, so the index never drops below 0.
                if (index > 0) TextButton({ index -= 1 }) { Text(copyText("Back")) }
                // With three steps, Next shows at indexes 0 and 1. At index 2 Try it takes its
                // place, but only when onScan was given.
                if (index < lesson.steps.lastIndex) Button({ index += 1 }) { Text(copyText("Next")) }
                else if (onScan != null) Button(onScan) { Text(copyText("Try it")) }
            }
        }
    }
}

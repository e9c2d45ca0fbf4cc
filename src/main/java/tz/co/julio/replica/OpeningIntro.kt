/*
 * Shows a two-page introduction screen and reports completion through the done callback. The
 * current page index is the only state, and rememberSaveable keeps it when the screen is
 * recreated. The demo, headline and body text all branch on that index. A header button and the
 * bottom primary button both finish the intro, and the lower text button switches between the two
 * pages.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun OpeningIntro(done: () -> Unit) {
    // The only write is the toggle below, which computes 1 - page, so starting from 0 the value
    // stays 0 or 1.
    var page by rememberSaveable { mutableIntStateOf(0) }
    Surface(Modifier.fillMaxSize().testTag("opening-intro")) {
        Column(
            Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("Ciao", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // Skip and Continue both call done directly, so the user can leave from either
                // page without seeing the second one.
                TextButton(onClick = done) { Text(copyText("Skip")) }
            }
            // Keyed by page so the scroll state resets when switching pages
            key(page) {
                // weight(1f) gives this scrolling column all leftover height, which keeps the
                // progress bar and buttons pinned at the bottom.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // Every page == 0 test sends any other value to the contacts content, so page
                    // 1 shows the contacts demo and its matching texts.
                    LearnDemo(
                        if (page == 0) "chat" else "contacts",
                        if (page == 0) listOf("Hi there!", "Hello!", "Send") else listOf("+", "Saved messages", "Ciao ID", "Open contacts"),
                    )
                    Text(
                        copyText(if (page == 0) "Your people. Your space." else "Start your first conversation"),
                        style = MaterialTheme.typography.headlineLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(copyText(if (page == 0) "Messages, calls and shared moments." else "After sign-in, tap + in Chats. Enter a Ciao ID or choose Open contacts to find your people."), style = MaterialTheme.typography.bodyLarge)
                    Text(copyText("Find short, replayable guides in Settings → Help → Learn Ciao."), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Progress is (page + 1) / 2f, so page 0 shows 0.5 and page 1 shows 1.0.
            LinearProgressIndicator(progress = { (page + 1) / 2f }, modifier = Modifier.fillMaxWidth())
            Button(onClick = done, Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text(copyText("Continue")) }
            // 1 - page turns 0 into 1 and 1 into 0, so this button goes forward and then back, and
            // its label follows the same test.
            TextButton(onClick = { page = 1 - page }, Modifier.fillMaxWidth()) { Text(copyText(if (page == 0) "Show me how" else "Back")) }
        }
    }
}

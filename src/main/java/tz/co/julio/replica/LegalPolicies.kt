package tz.co.julio.replica

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** The legal notices bundled with the app (assets/legal/policies.json); null when they can't be read. */
fun loadPolicyBundle(context: Context): JSONObject? = runCatching {
    JSONObject(context.assets.open("legal/policies.json").bufferedReader().use { it.readText() })
}.getOrNull()

/** One section of a notice: its title and text. */
@Composable
fun SectionItem(section: JSONObject) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(section.optString("title"), style = MaterialTheme.typography.titleMedium)
        SelectionContainer { Text(section.optString("body"), style = MaterialTheme.typography.bodyMedium) }
    }
}

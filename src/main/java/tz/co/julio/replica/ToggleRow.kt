/*
 * Draws a full-width labelled switch: the row's toggleable takes the taps, exposes the Switch role
 * and reports the new value through onChecked.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** A labelled switch; the whole row toggles it. */
@Composable
fun ToggleRow(label: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChecked).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(copyText(label), Modifier.weight(1f).padding(end = 12.dp))
        // Passing a null onCheckedChange makes the switch display only, so every tap goes to the
        // row.
        Switch(checked, null)
    }
}

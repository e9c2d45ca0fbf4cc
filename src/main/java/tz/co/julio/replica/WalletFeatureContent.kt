/*
 * Renders one extra feature, read from a JSON object, as a card with an icon surface, its name, a
 * status line and a chevron, and an optional purchase button. The card reads the shared Compose
 * states `data`, `busy` and `inbox` during composition, so it redraws when they change. It writes
 * only `selected`, and only from the button. The button appears only for purchasable extras that
 * the user has not already got, and it stays disabled while work is busy, while `current` is false
 * or while the inbox is offline.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class WalletFeatureContent(
    private val feature: JSONObject,
    private val owned: List<String>,
    private val active: Boolean,
    private val trialActive: Boolean,
    private val current: Boolean,
    private val data: MutableState<JSONObject?>,
    private val busy: MutableState<Boolean>,
    private val inbox: State<InboxState>,
    private val selected: MutableState<JSONObject?>,
) {
    /**
     * Declared as an operator extension on ColumnScope, so the caller invokes the instance like a
     * function from inside a column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(
                    shape = RoundedCornerShape(13.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    content = content(feature),
                )
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        feature.optString("name"),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The status line comes from `sparkFeatureState` with the current
                    // `data.value`; reading that value here means a new value redraws this line.
                    Text(
                        sparkFeatureState(feature, data.value),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Icon(PhIcons.Regular.ChevronRight, contentDescription = "About this extra", modifier = Modifier.size(18.dp))
            }
            // Offer the purchase only for extras that are not owned and not already covered by a plan or trial
            if (feature.optBoolean("purchasable") && !owned.contains(feature.optString("id")) && !active && !trialActive) {
                // For example, busy false, current true and online gives an enabled button;
                // flipping any one of these disables it but leaves it visible.
                val enabled = !busy.value && current && !inbox.value.offline
                // The lambda is remembered per feature, so the same instance is reused until the
                // feature changes; clicking only records the selection in shared state.
                val action: () -> Unit = remember(feature) { { selected.value = feature } }
                TextButton(onClick = action, enabled = enabled, content = buttonLabel(feature))
            }
        }
    }
}

/*
 * Two private composables for a Sparks screen. SparkPlanRow shows one access plan. Its button does
 * not redeem anything itself: it writes a new request id and then the chosen plan into
 * caller-owned states. ExtrasLibrary shows a header with a count of extras and a refresh button.
 * That button passes its scope, model, credential and shared states unchanged to refreshExtras.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

/**
 * The button reads "Activate" when active is false and "Extend" when it is true, followed by the
 * plan's days and Sparks cost.
 */
@Composable
private fun SparkPlanRow(current: Boolean, balance: Long, plan: SparkAccessPlan, busy: MutableState<Boolean>, inbox: State<InboxState>, redemptionRequest: MutableState<String?>, redeem: MutableState<SparkAccessPlan?>, active: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Redeeming needs an online, idle wallet with enough Sparks for this plan.
        val enabled = !busy.value && current && !inbox.value.offline && balance >= plan.sparks
        Button(
            // Each redemption gets a fresh request id.
            onClick = { redemptionRequest.value = UUID.randomUUID().toString(); redeem.value = plan },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = enabled,
        ) { Text("${if (active) "Extend" else "Activate"} ${plan.days} days · ${sparkNumber(plan.sparks)} Sparks") }
        // The shortfall uses the same comparison as enabled. With plan.sparks 500 and balance 320,
        // the button is disabled and the text asks for 180 more. The note also appears when the
        // button is already disabled for another reason.
        if (balance < plan.sparks) Text("You need ${sparkNumber(plan.sparks - balance)} more Sparks for this period. You can still browse the included features.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // This is separate from the shortfall note, so an offline user short of Sparks sees both
        // lines.
        if (inbox.value.offline) Text("Offline · connect before activating access.", style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Only features.size is shown here. The other parameters exist only to be forwarded to
 * refreshExtras.
 */
@Composable
private fun ExtrasLibrary(scope: CoroutineScope, model: InboxModel, current: Boolean, features: List<com.fidelityreplica.replica.protocol.GoodsFeature>, busy: MutableState<Boolean>, credential: String, owner: Int, data: MutableState<GoodsFeed?>, error: MutableState<String?>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Make it yours", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold); Text("${features.size} ready extras", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Refresh is unavailable while busy is true, so a refresh cannot start while that flag is
        // set.
        TextButton(onClick = { refreshExtras(scope, model, credential, current, owner, busy, data, error) }, enabled = !busy.value) { Icon(Icons.Rounded.Refresh, contentDescription = "Refresh extras") }
    }
}

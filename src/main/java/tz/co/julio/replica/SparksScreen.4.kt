/*
 * Three composables draw parts of a wallet sheet from state holders passed in by the caller. The
 * balance row reads data to pick its text. The message block shows an error and starts
 * submitWallet in the given coroutine scope, passing the same busy, order, historyReady, data and
 * error holders. The plan item shows pricing cards that write the chosen period into
 * selectedMonths. While busy is true, both the submit button and the cards are disabled.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Pieces of the Sparks wallet sheet: the balance line, the error message
// with its retry button, and the plan pricing item.
@Composable
private fun WalletBalanceRow(balance: Long, data: MutableState<JSONObject?>) {
  Row(
    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(PhIcons.Regular.AccountBalanceWallet, contentDescription = null, modifier = Modifier.size(20.dp))
    // The balance text appears only once data holds a JSONObject; while data is null the row shows
    // the loading text, even if balance is nonzero.
    Text(
      if (data.value == null) "Loading wallet…" else "${balance.sparkNumber()} Sparks available",
      style = MaterialTheme.typography.labelLarge,
    )
  }
}

@Composable
private fun ColumnScope.WalletMessageAndSubmit(
  message: String,
  scope: CoroutineScope,
  model: InboxModel,
  current: Boolean,
  busy: MutableState<Boolean>,
  owner: Int,
  order: MutableState<IntArray>,
  historyReady: MutableState<Boolean>,
  credential: String,
  data: MutableState<JSONObject?>,
  error: MutableState<String?>,
) {
  Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Text(message, color = MaterialTheme.colorScheme.error)
    // The click runs submitWallet inside scope.launch, so the handler returns at once and the work
    // runs in that scope.
    TextButton(
      onClick = {
        scope.launch {
          submitWallet(
            model,
            owner,
            busy,
            order,
            historyReady,
            credential,
            current,
            data,
            error,
          )
        }
      },
      enabled = !busy.value,
    ) {
      Text("Submit transaction")
    }
  }
}

@Composable
private fun LazyItemScope.WalletPlanItem(
  plans: List<SparkAccessPlan>,
  chosen: SparkAccessPlan?,
  current: Boolean,
  busy: MutableState<Boolean>,
  selectedMonths: MutableIntState,
) {
  // An empty plan list shows a prompt instead of cards, so there is nothing to select.
  if (plans.isEmpty()) {
    Text(
      "Connect to load available periods and their prices.",
      style = MaterialTheme.typography.bodyMedium,
    )
  } else {
    // With no chosen plan the cards mark one month as selected. Picking a card only stores its
    // month count in selectedMonths. The cards accept input only when current is true and busy is
    // false.
    SparkPricingCards(
      plans = plans,
      selectedMonths = chosen?.months ?: 1,
      enabled = !busy.value && current,
      onSelect = { selectedMonths.intValue = it },
    )
  }
}

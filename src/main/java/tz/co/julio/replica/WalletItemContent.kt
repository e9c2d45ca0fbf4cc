/*
 * Shows one wallet offer of a lazy list as an outlined button that starts an order through
 * walletOrderClick.
 */
package tz.co.julio.replica

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class WalletItemContent(
    private val items: List<Any?>,
    private val current: Boolean,
    private val scope: CoroutineScope,
    private val model: InboxModel,
    private val handler: UriHandler,
    private val historyReady: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val order: MutableState<JSONObject?>,
    private val owner: Int,
    private val credential: String,
    private val error: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Items must be JSONObject values; any other item throws here.
        val offer = items[index] as JSONObject
        OutlinedButton(
            onClick = remember(scope, offer, model, owner, credential, handler) {
                walletOrderClick(scope, offer, model, owner, credential, handler, busy, order, error)
            },
            enabled = historyReady.value && !busy.value && current && offer.optBoolean("available") && order.value == null,
        ) {
            walletOrderContent(offer)
        }
    }
}

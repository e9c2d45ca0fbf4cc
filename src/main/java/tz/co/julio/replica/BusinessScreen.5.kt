/*
 * Draws the body of the business area as one Compose column, and a BusinessDestination decides
 * what goes in it: a message thread, one order, the order list, a loaded product, a business
 * storefront, or business search and discovery. The caller owns all screen state as MutableState
 * holders. This code reads them to choose what to draw, writes them from inputs such as search
 * text, quantity, tab and booking slot, and navigates by assigning model.businessDestination.
 * Reloads and paging go through loadBusiness with the same holders, passing more = true to fetch
 * the next page. The branches are tested in a fixed order: thread, order, orders list, product,
 * business, then search.
 */
package tz.co.julio.replica

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * No state is remembered here. Every value that must survive recomposition lives in the holders
 * passed in, so the caller must keep them stable across calls.
 */
@Composable
internal fun BusinessContent(
    list: LazyListState, dest: BusinessDestination, scope: CoroutineScope,
    path: String, model: InboxModel, receiptPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    activity: MainActivity,
    busy: MutableState<Boolean>, transfer: MutableState<UploadProgress?>,
    loading: MutableState<Boolean>, data: MutableState<JSONObject>, error: MutableState<String?>,
    offline: MutableState<Boolean>, search: MutableState<String>, reports: MutableState<List<JSONObject>>,
    product: MutableState<JSONObject?>, consent: MutableState<Boolean>, storeMuted: MutableState<Boolean>, pending: MutableState<List<JSONObject>>,
    quoted: MutableState<JSONObject?>, checkout: MutableState<JSONObject?>, support: MutableState<Boolean>, selectedVariant: MutableState<String>,
    slot: MutableState<String>, quantity: MutableState<String>, storeTab: MutableState<String>, collection: MutableState<String>,
    padding: PaddingValues,
) {
    Column(Modifier.fillMaxSize().padding(padding)) {
        // The upload card takes priority over the spinner. The spinner appears only while loading
        // with a data object that has no keys, which means a first load; a refresh keeps the old
        // content on screen without it.
        if (busy.value && transfer.value != null) {
            Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { TransferCard(transfer.value!!) }
        } else if (loading.value && data.value.length() == 0) {
            CircularProgressIndicator(Modifier.padding(16.dp).size(24.dp))
        }
        // Any non-null error is shown above the list in every view, and this code never clears it.
        error.value?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
        if (offline.value) Text("Offline \u00b7 saved details. Reconnect to confirm current price, availability and orders.", Modifier.padding(12.dp), style = MaterialTheme.typography.labelSmall)
        // weight(1f) gives the list the height that is left, so the "Back to top" button below it
        // stays on screen.
        LazyColumn(Modifier.weight(1f), state = list, contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            if (dest.thread != null) {
                // The server's has_more flag decides whether older messages can be requested, and
                // the request reuses loadBusiness with more = true.
                if (data.value.optBoolean("has_more")) item { TextButton({ loadBusiness(scope, path, model, dest, loading, search, data, reports, offline, product, consent, storeMuted, error, more = true) }) { Text("Load older messages") } }
                // Messages are keyed by their numeric id, so Compose can keep each bubble's state
                // when new pages are added above it.
                items(data.value.optJSONArray("messages")?.objects() ?: emptyList(), key = { it.optLong("id") }) { MessageBubble(it, model) }
                // A pending message stays visible until the server returns it under its client id.
                items(pending.value.filter { candidate -> (data.value.optJSONArray("messages")?.objects() ?: emptyList()).none { message -> message.optString("client_id") == candidate.optString("id") } }, key = { "pending:${it.optString("id")}" }) { OutlinedCard { BusinessRowColumnContent(it, scope, model, path, dest, loading, search, data, reports, offline, product, consent, storeMuted, error)(this) } }
                // Quotations follow the messages and pending rows and have no key, so Compose
                // tracks them by position.
                items(data.value.optJSONArray("quotations")?.objects() ?: emptyList()) { QuotationCard(it, model, quoted, data, checkout) }
            } else if (dest.order != null) {
                // While the order object has not arrived, this branch adds no items at all.
                data.value.optJSONObject("order")?.let { order ->
                    item {
                        Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                            Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                                Text(order.optString("number"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
                                Text("TZS " + businessMoney(order.optLong("total_minor")), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineMedium)
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    BusinessStatus(order.optString("state"))
                                    BusinessStatus(order.optString("payment_state"))
                                }
                            }
                        }
                        Spacer(Modifier.height(18.dp))
                        BusinessSection("Order items")
                    }
                    // Items are read with getJSONArray rather than the opt form, so an order
                    // payload is expected to carry an items array.
                    items(order.getJSONArray("items").objects()) { OrderItemRow(it) }
                    items(order.optJSONArray("receipts")?.objects() ?: emptyList()) { ReceiptRow(it, model) }
                    item { OrderSeller(model, order) }
                    item { order.optJSONObject("payment_method")?.let { BusinessPaymentInstructions(it) } }
                    // The receipt upload appears only while the order is neither cancelled nor
                    // completed and its payment is not settled in one of the three listed ways.
                    // For example, state "confirmed" with payment "pending" shows it, but payment
                    // "pay_on_delivery" hides it.
                    if (order.optString("state") !in setOf("cancelled", "completed") && order.optString("payment_state") !in setOf("manual_accepted", "cash_collected", "pay_on_delivery")) item {
                        // The button is disabled while busy, so a second upload cannot start
                        // during one already in progress.
                        Button({ receiptPicker.launch(arrayOf("image/*", "application/pdf")) }, enabled = !busy.value) { Text("Upload receipt") }
                        Text("The seller reviews your receipt manually. Uploading it does not mark a payment verified.", style = MaterialTheme.typography.labelSmall)
                    }
                    // Maps the current order state to the next state the buyer may set. "ready"
                    // and "dispatched" both lead to "delivered", and every other state offers no
                    // action.
                    val actions = when (order.optString("state")) { "confirmed" -> listOf("cancelled"); "ready" -> listOf("delivered"); "dispatched" -> listOf("delivered"); "delivered" -> listOf("completed"); else -> emptyList() }
                    // After an action completes, the row's callback reloads the order through
                    // loadBusiness with the current destination.
                    items(actions) { state -> OrderActionRow(state, order, scope, model) { loadBusiness(scope, path, model, dest, loading, search, data, reports, offline, product, consent, storeMuted, error) } }
                    items(reports.value) { ReportRow(it) }
                    item { OutlinedButton({ support.value = true }) { Text("Contact support") } }
                    items(order.optJSONArray("events")?.objects() ?: emptyList()) { EventRow(it) }
                }
            } else if (dest.orders) {
                item { OrdersHeader() }
                // Tapping a card navigates by replacing the destination with one that holds only
                // that order's id.
                items(data.value.optJSONArray("orders")?.objects() ?: emptyList()) { BusinessOrderCard(it, "TZS " + businessMoney(it.optLong("total_minor"))) { model.businessDestination = BusinessDestination(order = it.getString("id")) } }
                // The empty card needs an "orders" array that is present and empty. If the key is
                // missing, length() is null, the comparison with 0 fails, and nothing is shown.
                if (!loading.value && data.value.optJSONArray("orders")?.length() == 0) item {
                    Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
                        Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Icon(PhIcons.Regular.Briefcase, null, tint = MaterialTheme.colorScheme.primary)
                            BusinessSection("Nothing ordered yet", "Discover a business, ask a question or find your next purchase.")
                            OutlinedButton({ model.businessDestination = BusinessDestination() }) { Text("Explore businesses") }
                        }
                    }
                }
            } else if (product.value != null) {
                // The product is read once here, so every item below uses the same object during
                // this composition.
                val p = product.value!!
                item { ProductHeader(model, p) }
                item { ProductDetails() }
                if (p.optString("kind") == "product") item { VariantPicker(p, selectedVariant) }
                if (p.optString("kind") in setOf("service", "event")) item {
                    // Only slots with remaining capacity can be booked.
                    val open = (data.value.optJSONArray("slots")?.objects() ?: emptyList()).filter { it.optInt("reserved") < it.optInt("capacity") }.map { it.getString("id") to it.optString("starts_at") }
                    // Each choice pairs a slot id with its start time. A slot with capacity 5 and
                    // reserved 5 is dropped, and so is a slot with no capacity field, because
                    // optInt gives 0 and 0 < 0 is false.
                    BusinessChoice("Booking time", slot.value, open) { slot.value = it }
                }
                item {
                    // Only digits are kept, capped at four characters, so "12a345" becomes "1234".
                    // The field can still end up empty.
                    OutlinedTextField(quantity.value, { quantity.value = it.filter { c -> c.isDigit() }.take(4) }, Modifier.fillMaxWidth(), label = { Text("Quantity") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, shape = RoundedCornerShape(18.dp))
                }
                item { InquiryCard(scope, model, dest, offline, busy, data, error) }
                // The inquiry card is always shown. Add to cart is left out for items flagged
                // inquiry_only.
                if (!p.optBoolean("inquiry_only")) item { AddToCart(p, dest, offline, data, quantity, selectedVariant, slot, checkout, error) }
            } else if (dest.business != null) {
                // The header and tabs need the business object, but the Showcase list below sits
                // outside this let, so products can render before the business itself has loaded.
                data.value.optJSONObject("business")?.let { business ->
                    item { BusinessHeader(model, business, scope, dest, path, busy, offline, error, consent, loading, search, data, reports, product, storeMuted) }
                    item {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            for (tab in listOf("Showcase", "About")) {
                                FilterChip(
                                    selected = storeTab.value == tab,
                                    onClick = { storeTab.value = tab },
                                    label = { Text(tab) },
                                    leadingIcon = { Icon(if (tab == "Showcase") PhIcons.Regular.GridView else PhIcons.Regular.Info, null, Modifier.size(17.dp)) },
                                )
                            }
                        }
                    }
                    // The About content is built only while the About tab is selected.
                    if (storeTab.value == "About") item { aboutItem(business, activity, error) }
                }
                if (storeTab.value == "Showcase") {
                    item { ShowcaseHeader() }
                    val collections = data.value.optJSONArray("collections")?.objects() ?: emptyList()
                    if (collections.isNotEmpty()) item { LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { collectionChips(collections, collection, this) } }
                    // A blank collection shows every product. Otherwise only products whose
                    // collection_id equals the chosen id are shown.
                    val shown = (data.value.optJSONArray("products")?.objects() ?: emptyList()).filter { collection.value.isBlank() || it.optString("collection_id") == collection.value }
                    // Product cards are keyed by id, so their state follows the product when the
                    // filter changes.
                    items(shown, key = { it.optString("id") }) { BusinessFeedCard(model, it) }
                    if (!loading.value && shown.isEmpty()) item { NoProductsCard() }
                }
            } else {
                item { SearchHeader() }
                item {
                    OutlinedTextField(
                        search.value, { search.value = it }, Modifier.fillMaxWidth(),
                        placeholder = { Text("Search businesses") },
                        leadingIcon = { Icon(PhIcons.Regular.MagnifyingGlass, null) },
                        trailingIcon = { IconButton({ loadBusiness(scope, path, model, dest, loading, search, data, reports, offline, product, consent, storeMuted, error) }) { Icon(PhIcons.Regular.ArrowRight, null) } },
                        singleLine = true, shape = RoundedCornerShape(20.dp),
                    )
                }
                item {
                    // This Surface overload takes an onClick, so the whole card opens the orders
                    // list.
                    Surface({ model.businessDestination = BusinessDestination(orders = true) }, shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
                        Text("Your orders", Modifier.padding(18.dp))
                    }
                }
                // The heading switches to "Search results" as soon as the search text is not
                // blank.
                item { BusinessSection(if (search.value.isBlank()) "Explore the community" else "Search results", "Independent businesses on Ciao") }
                items(data.value.optJSONArray("businesses")?.objects() ?: emptyList()) { BusinessDiscoveryCard(model, it) }
                // As with orders, the empty card needs a "businesses" array that is present and
                // empty, and the list must not be loading.
                if (!loading.value && data.value.optJSONArray("businesses")?.length() == 0) item { NoBusinessesCard() }
            }
            // The "Load more" button is offered in every view except threads. For a business it
            // appears only when dest.product is set or the Showcase tab is active, so the About
            // tab never pages.
            if (dest.thread == null && (dest.business == null || dest.product != null || storeTab.value == "Showcase")) {
                val before = data.value.optString("before")
                // before is the paging cursor. A JSON null read through optString comes back as
                // the text "null", so that value is excluded along with blank ones.
                if (before.isNotBlank() && before != "null") item { TextButton({ loadBusiness(scope, path, model, dest, loading, search, data, reports, offline, product, consent, storeMuted, error, more = true) }) { Text("Load more") } }
            }
        }
        // The button appears only in threads, once the first visible item index is above 3.
        // scrollToItem is a suspend function, so it runs in the passed scope.
        if (dest.thread != null && list.firstVisibleItemIndex > 3) TextButton({ scope.launch { list.scrollToItem(0) } }) { Text("Back to top") }
    }
}

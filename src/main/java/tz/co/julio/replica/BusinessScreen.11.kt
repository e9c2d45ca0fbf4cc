/*
 * Drives a business checkout sheet from remembered Compose state: three suspend loaders fetch the
 * payment methods, the booking slots for quotation carts and a totals preview. Each loader runs
 * from its own LaunchedEffect. The preview effect is keyed on every user choice, so each edit
 * cancels the running preview and starts a new one. orderBody builds the request from the current
 * state for both the preview and the final order. Placing an order needs a selected method and a
 * finished preview, so the order is checked against the totals last shown.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Checkout sheet for one business cart: loads the payment methods and booking slots,
 * previews the totals for the current choices and places the order.
 */
@Composable
internal fun BusinessCheckout(model: InboxModel, activity: MainActivity, cart: JSONObject, business: JSONObject, onOrdered: (String) -> Unit, dismiss: () -> Unit) {
    // This scope belongs to the composition and is used only to place the order from the button's
    // click handler.
    val scope = rememberCoroutineScope()
    val businessId = cart.getString("business_id")
    var methods by remember { mutableStateOf(emptyList<JSONObject>()) }
    var selected by remember { mutableStateOf("") }
    var preview by remember { mutableStateOf<JSONObject?>(null) }
    // The sheet starts in "service" mode when the cart carries a booking slot id that is neither
    // blank nor the text "null", and in "pickup" mode otherwise.
    var fulfillment by remember { mutableStateOf(if (cart.optString("booking_slot_id").isNotBlank() && cart.optString("booking_slot_id") != "null") "service" else "pickup") }
    // The receiver name is prefilled from the signed-in user's name, or empty when there is no
    // user.
    var name by remember { mutableStateOf(model.state.value.user?.optString("name").orEmpty()) }
    var phone by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Each preview run replaces this id, and ordinary cart orders send it as request_id, so an
    // order carries the id of the latest preview.
    var request by remember { mutableStateOf(UUID.randomUUID().toString()) }
    // The text "null" is treated as no booking, the same test used for the initial fulfillment
    // mode.
    var booking by remember { mutableStateOf(cart.optString("booking_slot_id").takeUnless { it == "null" }.orEmpty()) }
    var slots by remember { mutableStateOf(emptyList<JSONObject>()) }
    // Holds the last preview's checkout object. It is null while a preview is pending or after one
    // failed, and placeOrder refuses to run in that state.
    var review by remember { mutableStateOf<JSONObject?>(null) }
    // Reads the current state each time it is called, so the preview and the order send the same
    // fields for the same choices.
    fun orderBody(): JSONObject = JSONObject()
        .put("payment_method_code", selected)
        .put("fulfillment_method", fulfillment)
        .apply {
            // Without a booking, only the first cart item is read, so an empty items array throws.
            // A hire_purchase line with no months sends 12.
            if (booking.isNotBlank()) put("booking_slot_id", booking)
            else {
                val line = cart.getJSONArray("items").getJSONObject(0)
                when (line.optString("transaction_type")) {
                    "rental" -> put("rental_starts_on", line.optString("rental_starts_on")).put("rental_ends_on", line.optString("rental_ends_on"))
                    "hire_purchase" -> put("hire_duration_months", line.optInt("hire_duration_months", 12))
                }
            }
            if (name.isNotBlank()) put("customer_name", name.trim())
            if (phone.isNotBlank()) put("customer_phone", phone.trim())
            if (address.isNotBlank()) put("delivery_address", address.trim())
            // A quotation cart sends only its quotation_id. The cart id, request id and promotion
            // code are added only for ordinary carts.
            if (cart.has("quotation_id")) put("quotation_id", cart.optString("quotation_id"))
            else {
                put("cart_id", cart.getString("id"))
                put("request_id", request)
                cart.optString("promotion_code").takeIf { it.isNotBlank() && it != "null" }?.let { put("promotion_code", it) }
            }
        }
    val quotationId = cart.optString("quotation_id")
    // The loader is remembered per model and business. A failure shows the error message and
    // leaves any earlier method list in place.
    val loadMethods = remember(model, businessId) {
        suspend {
            try {
                val payload = model.api.call("businesses/$businessId/checkout")
                methods = payload.getJSONArray("methods").objects()
            } catch (exception: Exception) { error = exception.userMessage() }
        }
    }
    LaunchedEffect(businessId) { loadMethods() }
    val loadSlots = remember(cart, model, businessId) {
        suspend {
            // Slots are fetched only for quotation carts, using the first item's product. A
            // service or event product switches the sheet to "service" mode, which hides the
            // pickup and delivery buttons. A missing slots array gives an empty list.
            val quotation = cart.has("quotation_id")
            if (quotation) {
                try {
                    val itemProductId = cart.getJSONArray("items").getJSONObject(0).getString("product_id")
                    val detail = model.api.call("businesses/$businessId/products/$itemProductId")
                    if (detail.getJSONObject("product").optString("kind") in setOf("service", "event")) {
                        fulfillment = "service"
                        slots = detail.optJSONArray("slots")?.objects().orEmpty()
                    }
                } catch (exception: Exception) { error = exception.userMessage() }
            }
        }
    }
    LaunchedEffect(businessId, quotationId) { loadSlots() }
    val loadPreview = remember(model, businessId, cart) {
        suspend {
            // A new request id and a cleared review block ordering until this run returns a fresh
            // checkout.
            request = UUID.randomUUID().toString()
            review = null
            // With no method chosen, no request is sent and review stays null.
            if (selected.isNotBlank()) {
                // Wait briefly so quick successive edits only trigger one preview request.
                delay(300)
                try {
                    val payload = model.api.call("businesses/$businessId/checkout/preview", "POST", orderBody())
                    review = payload.getJSONObject("checkout")
                    error = null
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) { error = exception.userMessage() }
            }
        }
    }
    // Typing in the delivery fields restarts this effect on every keystroke. The 300 ms delay
    // means only a pause in typing reaches the server.
    LaunchedEffect(selected, fulfillment, name, phone, address, booking) { loadPreview() }
    StableBottomSheet(dismiss) {
        LazyColumn(
            modifier = Modifier.fillMaxHeight(0.9f).imePadding(),
            contentPadding = PaddingValues(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item {
                Text("Checkout", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                Text("Choose a payment method to reserve this order, then follow the payment instructions.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (fulfillment != "service") {
                item {
                    Text("Fulfillment", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    OutlinedButton(onClick = { fulfillment = "pickup" }, modifier = Modifier.fillMaxWidth()) { Text(if (fulfillment == "pickup") "Pickup selected" else "Pick up in store") }
                    OutlinedButton(onClick = { fulfillment = "delivery" }, modifier = Modifier.fillMaxWidth()) { Text(if (fulfillment == "delivery") "Delivery selected" else "Delivery") }
                }
            }
            if (slots.isNotEmpty()) {
                item {
                    // Only slots that still have free capacity are offered.
                    val options = slots.filter { it.optInt("reserved") < it.optInt("capacity") }.map { it.getString("id") to it.optString("starts_at") }
                    BusinessChoice("Booking time", booking, options) { booking = it }
                }
            }
            if (fulfillment == "delivery") {
                item { OutlinedTextField(name, { name = it }, label = { Text("Receiver name") }) }
                item { OutlinedTextField(phone, { phone = it }, label = { Text("Receiver phone") }) }
                item { OutlinedTextField(address, { address = it }, label = { Text("Delivery address") }) }
            }
            item { Text("Payment method", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold) }
            // The method code comes from the nested business_method object. Both the radio button
            // and a tap on the row select it, and either change triggers a new preview.
            items(methods) { method ->
                val businessMethod = method.getJSONObject("business_method")
                val code = businessMethod.getString("method_code")
                // The fee line shows the fixed fee and then the percentage, for example a fixed
                // fee plus 1.5%. "How to pay" stores the whole method in preview, which opens the
                // dialog below.
                ListItem(headlineContent = { Text(method.optString("name")) }, supportingContent = { Text(method.optString("provider") + method.optString("account_name").takeIf(String::isNotBlank)?.let { " - $it" }.orEmpty() + "\nFee: " + businessMoney(businessMethod.optLong("fixed_fee_minor")) + " + " + businessMethod.optDouble("percentage_fee").toString() + "%") }, leadingContent = { RadioButton(selected = selected == code, onClick = { selected = code }) }, trailingContent = { TextButton({ preview = method }) { Text("How to pay") } }, modifier = Modifier.selectable(selected == code) { selected = code })
            }
            if (methods.isEmpty()) {
                item { Text("No payment method is currently available. Contact the seller before ordering.", color = MaterialTheme.colorScheme.error) }
            }
            // Totals come from the latest successful preview, and its item names are listed after
            // them.
            review?.let { checkout ->
                item {
                    Text("Total: TZS " + businessMoney(checkout.getLong("total_minor")), style = MaterialTheme.typography.headlineSmall)
                    Text("Delivery: TZS " + businessMoney(checkout.optLong("delivery_fee_minor")))
                    Text(checkout.optString("message"), style = MaterialTheme.typography.labelSmall)
                }
                items(checkout.getJSONArray("items").objects()) { line ->
                    Text(line.optString("name"))
                }
            }
            error?.let { message ->
                item { Text(message, color = MaterialTheme.colorScheme.error) }
            }
            item {
                // The checks run in order, and the first one that fails sets its message and stops
                // without any request being sent.
                val placeOrder: () -> Unit = box@{
                    if (selected.isBlank()) { error = "Choose a payment method."; return@box }
                    if (review == null) { error = "Checkout is still updating. Please wait."; return@box }
                    if (fulfillment == "service" && booking.isBlank()) { error = "Choose one service appointment."; return@box }
                    if (fulfillment == "delivery" && address.isBlank()) { error = "Enter the delivery address."; return@box }
                    // busy disables the button during the call, and finally re-enables it whether
                    // the call succeeds or fails.
                    scope.launch {
                        busy = true; error = null
                        try {
                            model.api.call("businesses/$businessId/orders", "POST", orderBody())
                            // The caller is told the business id only after the order call returns
                            // without an exception.
                            onOrdered(businessId)
                        } catch (exception: Exception) { error = exception.userMessage() } finally { busy = false }
                    }
                }
                Button(placeOrder, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(if (busy) "Placing order" else "Place order") }
            }
        }
    }
    // The dialog stays open while preview holds a method, and both dismiss paths clear it.
    preview?.let { instructions ->
        AlertDialog(
            onDismissRequest = { preview = null },
            confirmButton = { TextButton({ preview = null }) { Text("Close") } },
            title = { Text("Payment instructions") },
            text = { BusinessPaymentInstructions(instructions) }
        )
    }
}

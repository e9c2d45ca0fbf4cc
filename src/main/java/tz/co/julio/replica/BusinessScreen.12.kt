/*
 * Renders two checkout rows for a lazy list and builds the order request they submit. The
 * fulfillment row writes the buyer's pick into a hoisted MutableState. The place-order row reads
 * that state and the other checkout states when clicked, turns them and the cart into a request
 * body, and sends it through the model. It reports the new order id or an error. Small accessor
 * functions wrap every read and write of those states.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Checkout row where the buyer picks how the order is fulfilled.
@Composable
internal fun LazyItemScope.CheckoutFulfillmentItem(business: JSONObject?, fulfillment: MutableState<String>) {
    // The current fulfillment value is shown as selected, and whatever value BusinessChoice hands
    // back is stored in the same state.
    BusinessChoice("Fulfillment", fulfillmentValue(fulfillment), fulfillmentChoices(business)) { setFulfillment(fulfillment, it) }
}

// Pickup is always offered; delivery only when the seller allows it, labelled with its fee.
@Composable
private fun fulfillmentChoices(business: JSONObject?): List<Pair<String, String>> = buildList {
    add("pickup" to "Pickup")
    // With a null business, or a missing allow_delivery key (optBoolean gives false), only pickup
    // is listed. A missing fee reads as 0 through optLong.
    if (business != null && business.optBoolean("allow_delivery")) add("delivery" to "Delivery · TZS ${businessMoney(business.optLong("delivery_fee_minor"))}")
}

// Checkout row with the order button. It stays disabled while an order is in flight, until a payment
// method is selected and until a reviewed preview is available.
@Composable
internal fun LazyItemScope.CheckoutPlaceOrderItem(
    scope: CoroutineScope,
    cart: JSONObject,
    model: InboxModel,
    id: String,
    onOrdered: (String) -> Unit,
    busy: MutableState<Boolean>,
    selectedMethod: MutableState<String>,
    review: MutableState<JSONObject?>,
    request: MutableState<String>,
    fulfillment: MutableState<String>,
    bookingSlot: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    address: MutableState<String>,
    error: MutableState<String>,
) {
    // Keyed only on scope, cart, model, id and onOrdered. The MutableState parameters are not
    // keys, but the lambda reads their values at click time, so it always submits what is selected
    // then.
    val onClick = remember<() -> Unit>(scope, cart, model, id, onOrdered) {
        {
            scope.launch {
                // Busy is set before the request so the enabled check below turns false, blocking
                // a second tap while this order is in flight. Clearing the error drops any message
                // from an earlier attempt.
                setBusy(busy, true)
                setError(error, "")
                try {
                    val order = model.placeBusinessOrder(
                        id,
                        checkoutOrderBody(cart, request, selectedMethod, fulfillment, bookingSlot, name, phone, address),
                    )
                    // The caller gets the id field of the returned order, or an empty string if
                    // the response has none.
                    onOrdered(order.optString("id"))
                } catch (e: Exception) {
                    // Any exception from building or sending the order lands here. A null message
                    // falls back to the fixed text.
                    setError(error, e.message ?: "Could not place the order")
                } finally {
                    // Runs after success and failure alike, so the button always becomes usable
                    // again.
                    setBusy(busy, false)
                }
            }
        }
    }
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = !busyValue(busy) && selectedValue(selectedMethod).isNotBlank() && reviewValue(review) != null,
    ) {
        Text(if (busyValue(busy)) "Confirming…" else "Place order")
    }
}

/**
 * Each pair reads or writes a single MutableState's value. Writes trigger recomposition of
 * anything reading that state.
 */
internal fun selectedValue(state: MutableState<String>): String = state.value
internal fun setSelected(state: MutableState<String>, value: String) { state.value = value }
internal fun previewValue(state: MutableState<JSONObject?>): JSONObject? = state.value
internal fun setPreview(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
internal fun methodsValue(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun setMethods(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }
internal fun fulfillmentValue(state: MutableState<String>): String = state.value
private fun setFulfillment(state: MutableState<String>, value: String) { state.value = value }
internal fun nameValue(state: MutableState<String>): String = state.value
private fun setName(state: MutableState<String>, value: String) { state.value = value }
internal fun phoneValue(state: MutableState<String>): String = state.value
private fun setPhone(state: MutableState<String>, value: String) { state.value = value }
internal fun addressValue(state: MutableState<String>): String = state.value
private fun setAddress(state: MutableState<String>, value: String) { state.value = value }
private fun errorValue(state: MutableState<String>): String = state.value
internal fun setError(state: MutableState<String>, value: String) { state.value = value }
private fun busyValue(state: MutableState<Boolean>): Boolean = state.value
internal fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun requestValue(state: MutableState<String>): String = state.value
internal fun setRequest(state: MutableState<String>, value: String) { state.value = value }
private fun bookingValue(state: MutableState<String>): String = state.value
private fun setBooking(state: MutableState<String>, value: String) { state.value = value }
private fun slotsValue(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun setSlots(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }
internal fun reviewValue(state: MutableState<JSONObject?>): JSONObject? = state.value
internal fun setReview(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

// The order body: a copy of the cart plus the request id, the chosen payment method, the fulfillment,
// the booking slot when one is set and, for delivery only, the delivery contact details.
internal fun checkoutOrderBody(
    cart: JSONObject,
    request: MutableState<String>,
    selectedMethod: MutableState<String>,
    fulfillment: MutableState<String>,
    bookingSlot: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    address: MutableState<String>,
): JSONObject = JSONObject(cart.toString())
    .put("request_id", requestValue(request))
    .put("payment_method_id", selectedValue(selectedMethod))
    .put("fulfillment", fulfillmentValue(fulfillment))
    .put("booking_slot_id", bookingValue(bookingSlot).ifBlank { null })
    .apply {
        // The cart is copied by re-parsing its text, so these puts never change the caller's cart.
        // A blank booking slot is put as null, which in org.json removes the key, so no
        // booking_slot_id is sent even if the cart held one. Only an exact "delivery" value adds
        // the contact block; pickup orders send no name, phone or address.
        if (fulfillmentValue(fulfillment) == "delivery") {
            put("delivery", json("name" to nameValue(name), "phone" to phoneValue(phone), "address" to addressValue(address)))
        }
    }

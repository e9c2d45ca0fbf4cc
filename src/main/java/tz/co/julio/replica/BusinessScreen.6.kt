/*
 * Renders parts of a business product screen and starts its loading, all driven by org.json
 * objects and shared Compose states. startBusinessLoad hands its bundle of states to loadBusiness
 * inside a coroutine, and the composables later read those same states, such as data, offline and
 * busy. InquiryCard and AddToCart both read the "business" object from data.value to decide
 * whether their buttons are enabled. Clicks either launch openBusinessInquiry in the caller's
 * scope or call reserveAction directly.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Starts loading the destination's content in the given scope.
internal fun startBusinessLoad(
    scope: CoroutineScope,
    path: String,
    model: InboxModel,
    dest: BusinessDestination,
    loading: MutableState<Boolean>,
    search: MutableState<String>,
    data: MutableState<JSONObject>,
    reports: MutableState<List<JSONObject>>,
    offline: MutableState<Boolean>,
    product: MutableState<JSONObject?>,
    consent: MutableState<Boolean>,
    storeMuted: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    scope.launch {
        // Results and status come back only through the passed states, because the launched Job is
        // not returned; cancelling the load means cancelling scope.
        loadBusiness(path, model, dest, loading, search, data, reports, offline, product, consent, storeMuted, error)
    }
}

// Saves a plain-text record of the order.
@Composable
internal fun OrderItem(model: InboxModel, o: JSONObject) {
    // getJSONArray throws if "items" is absent, while the other fields fall back to opt defaults.
    // For example, an item with title Soap and quantity 2 gives the line "Soap x 2 · TZS "
    // followed by businessMoney of its subtotal_minor.
    BusinessSaveDocument(model,
        o.optString("number"),
        "Order ${o.optString("number")}\n" +
            o.getJSONArray("items").objects().joinToString("\n") {
                "${it.optString("title")} x ${it.optInt("quantity")} · TZS ${businessMoney(it.optLong("subtotal_minor"))}"
            } +
            "\nTotal TZS ${businessMoney(o.optLong("total_minor"))}\nPayment ${o.optString("payment_state")}\nThis is an order record, not a tax invoice or proof of provider-verified payment.")
}

/**
 * The price line uses sale_price_minor unless that key is absent or JSON null, in which case it
 * uses price_minor. For example, sale_price_minor null and price_minor 15000 show
 * businessMoney(15000). An inquiry_only product shows a quotation prompt instead of any price.
 */
@Composable
internal fun ProductHeader(model: InboxModel, p: JSONObject) {
    // Detail screen: media first, then title/description/price, then the
    // availability status.
    BusinessProductGallery(model, p.optJSONArray("media")?.objects().orEmpty())
    Spacer(Modifier.height(18.dp))
    // optString turns a JSON null into the text "null", so that text is mapped to no description.
    BusinessSection(p.optString("title"), p.optString("description").takeIf { it != "null" })
    Spacer(Modifier.height(12.dp))
    Text(
        if (p.optBoolean("inquiry_only")) "Ask for a quotation"
        else "TZS ${businessMoney(p.optLong(if (p.isNull("sale_price_minor")) "price_minor" else "sale_price_minor"))}",
        style = MaterialTheme.typography.headlineSmall,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(12.dp))
    // A missing "available" key reads as false, so the product shows as currently unavailable.
    BusinessStatus(if (p.optBoolean("available")) "available" else "currently unavailable")
}

// Variant picker; the chosen variant id is kept in selectedVariant.
@Composable
internal fun VariantPicker(
    p: JSONObject,
    selectedVariant: MutableState<String>,
) {
    // getJSONArray throws when the product has no "variants" key.
    val variants = p.getJSONArray("variants").objects()
    BusinessChoice(
        "Variant",
        selectedVariant.value,
        variants.map { it.getString("id") to "${it.optString("name")} · ${it.optInt("available")} available" },
    ) { selectedVariant.value = it }
}

// The Ask-seller button, disabled while offline, busy, or when the business
// does not accept inquiries (can_inquire=false).
@Composable
internal fun InquiryCard(
    scope: CoroutineScope,
    model: InboxModel,
    dest: BusinessDestination,
    offline: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    data: MutableState<JSONObject>,
    error: MutableState<String?>,
) {
    val business = data.value.optJSONObject("business")
    // A missing business object makes the let yield null, and null != false is true, so the button
    // stays enabled. A missing can_inquire key also defaults to true. Only an explicit
    // can_inquire=false blocks it.
    val inquiryAllowed = !offline.value && !busy.value &&
        business?.let { it.optBoolean("can_inquire", true) } != false
    Button(
        onClick = { scope.launch { openBusinessInquiry(model, dest, busy, error) } },
        modifier = Modifier.fillMaxWidth(),
        enabled = inquiryAllowed,
    ) {
        // is_owner changes only the label; it does not disable the button.
        Text(
            if (business?.optBoolean("is_owner") == true) "Your business"
            else if (busy.value) "Opening…" else "Ask seller",
        )
    }
    // The business's contact message, when it has one.
    business?.optString("contact_message")?.takeIf { it.isNotBlank() && it != "null" }
        ?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
}

// Reserve button, disabled while offline, when the business does not accept
// inquiries, or when the product is unavailable.
@Composable
internal fun AddToCart(
    p: JSONObject,
    dest: BusinessDestination,
    offline: MutableState<Boolean>,
    data: MutableState<JSONObject>,
    quantity: MutableState<String>,
    selectedVariant: MutableState<String>,
    slot: MutableState<String>,
    checkout: MutableState<JSONObject?>,
    error: MutableState<String?>,
) {
    val business = data.value.optJSONObject("business")
    // Uses the same can_inquire rule as InquiryCard and adds "available", which defaults to false.
    // Unlike InquiryCard, busy is not checked here.
    OutlinedButton(
        onClick = { reserveAction(p, dest, quantity, selectedVariant, slot, checkout, error) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !offline.value
            && business?.let { it.optBoolean("can_inquire", true) } != false
            && p.optBoolean("available"),
    ) {
        Text("Reserve this product")
    }
}

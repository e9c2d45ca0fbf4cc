package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Marks the quotation as chosen and starts a checkout for its items.
internal class QuoteCheckoutAction(
    private val q: JSONObject,
    private val quoted: MutableState<JSONObject?>,
    private val data: MutableState<JSONObject>,
    private val checkout: MutableState<JSONObject?>
) : Function0<Unit> {
    override operator fun invoke() {
        // This is set before the checkout is built, so it stays set even if the next line throws.
        quoted.value = q
        // getJSONObject, getString and getJSONArray throw JSONException when thread, business_id,
        // items or id is missing.
        checkout.value = json("business_id" to data.value.getJSONObject("thread").getString("business_id"), "items" to q.getJSONArray("items"), "quotation_id" to q.getString("id"))
    }
}

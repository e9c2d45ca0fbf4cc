package tz.co.julio.replica

import org.json.JSONObject

// One line per quoted item: title, quantity and unit price.
internal object BusinessItemLabel : Function1<JSONObject, CharSequence> {
    /**
     * A missing quantity or unit_minor shows as 0. The price is in minor units and is formatted by
     * businessMoney.
     */
    override operator fun invoke(it: JSONObject): CharSequence = "${it.optString("title")} x ${it.optInt("quantity")} \u00b7 TZS ${businessMoney(it.optLong("unit_minor"))}"
}

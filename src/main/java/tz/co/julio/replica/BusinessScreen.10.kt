/*
 * Renders one payment method from a JSON object as a Compose card, reading "kind", "label" and
 * "details" through opt getters, so missing keys give empty strings or null instead of throwing.
 * The kind picks the icon and decides whether a link button appears, while the details object
 * supplies both the listed fields and the button's url.
 */
package tz.co.julio.replica

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Payment instructions card: the payment method's icon and title, its detail fields,
// an optional link button for card links, and a manual-review note.
@Composable fun BusinessPaymentInstructions(method: JSONObject) {
    val context = LocalContext.current
    OutlinedCard { Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A missing kind reads as an empty string and falls through to the briefcase icon.
        val kind = method.optString("kind"); Icon(when (kind) { "card_link" -> PhIcons.Regular.AccountBalanceWallet; "mobile_money" -> PhIcons.Regular.Devices; else -> PhIcons.Regular.Briefcase }, null)
        Text(method.optString("label"), style = MaterialTheme.typography.titleLarge)
        val details = method.optJSONObject("details")
        // Without a details object, neither the fields nor the link button are shown, even for
        // card_link.
        if (details != null) {
            // Each key other than "url" becomes one line, so "account_number" shows as "Account
            // number: value", in the order that keys() yields them.
            details.keys().forEach { key -> if (key != "url") Text("${key.replace('_', ' ').replaceFirstChar { it.uppercase() }}: ${details.optString(key)}") }
            // Only https links are opened in the browser.
            if (kind == "card_link") { OutlinedButton(onClick = { val link = details.optString("url"); if (link.startsWith("https://")) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }) { Text("Open payment page") } }
        }
        // This note appears for every method, whatever its kind or details.
        Text("Pay externally, then upload your receipt. Seller review is manual, not provider verification. Never send a PIN, OTP or card credentials.", style = MaterialTheme.typography.labelSmall)
    } }
}

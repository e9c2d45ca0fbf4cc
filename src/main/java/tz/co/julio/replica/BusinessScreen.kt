/*
 * Turns product JSON into Compose UI: amounts in minor units become two-decimal strings, image
 * URLs go through model.api::privateMedia into CachedPhoto, and a feed card shows title, price and
 * availability. Tapping the card sets model.businessDestination, which is how it hands navigation
 * back to the model.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import org.json.JSONObject

// Formats an amount given in minor units with two decimals.
fun businessMoney(minor: Long): String {
    // US symbols keep comma grouping and a dot decimal on any device locale.
    val format = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US))
    // BigDecimal shifts exactly with no float rounding, so 123456 gives "1,234.56" and 5 gives
    // "0.05".
    return format.format(BigDecimal.valueOf(minor).movePointLeft(2))
}

/**
 * Draws nothing if url is null or privateMedia returns null; otherwise wraps the result in a small
 * media-like JSON object for CachedPhoto.
 */
@Composable
fun BusinessImage(model: InboxModel, url: String?, modifier: Modifier = Modifier, scale: ContentScale = ContentScale.Crop) {
    (url?.let(model.api::privateMedia))?.let {
        CachedPhoto(json("preview_url" to it.toString(), "media_version" to "", "mime_type" to "image/*"), model, modifier, scale)
    }
}

@Composable
fun BusinessFeedCard(model: InboxModel, p: JSONObject) {
    OutlinedCard(
        onClick = { model.businessDestination = BusinessDestination(p.getString("business_id"), p.getString("id")) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
    ) {
        // A missing "media" array gives the gallery an empty list.
        BusinessProductGallery(model, p.optJSONArray("media")?.objects().orEmpty())
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(p.optString("title"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text(
                if (p.optBoolean("inquiry_only")) "Ask for a quotation" else "TZS " + businessMoney(p.optLong(if (p.isNull("sale_price_minor")) "price_minor" else "sale_price_minor")),
                color = MaterialTheme.colorScheme.primary,
            )
            BusinessStatus(if (p.optBoolean("available")) "available" else "currently unavailable")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("View details", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                Icon(PhIcons.regular.arrowForward, null, Modifier.padding(start = 6.dp).size(17.dp), tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

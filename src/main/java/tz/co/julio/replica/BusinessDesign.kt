/*
 * Compose pieces for business listing, store and order screens, each drawing its content straight
 * from an org.json JSONObject. Optional text fields count as absent when they are blank or equal
 * the literal text "null", and are then skipped or replaced with a fallback icon. BusinessIdentity
 * is the shared logo, name and category block used by both the discovery card and the store
 * header. BusinessStatus draws the state pill for the order card and the delivery badge in the
 * header. Navigation goes through InboxModel only in the discovery card; the other pieces hand
 * user actions back through lambdas the caller supplies.
 */
package tz.co.julio.replica

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Draws a heading with an optional body line. The body is dropped only when it is null, so an
 * empty string still takes up a Text slot and its spacing.
 */
@Composable
internal fun BusinessSection(title: String, body: String? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        if (body != null) Text(
            body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Turns a raw state string into a tinted pill, or draws nothing at all when there is no usable
 * state.
 */
@Composable
internal fun BusinessStatus(value: String) {
    // optString returns an empty string for a missing key, and the literal "null" is treated the
    // same way, so both cases emit no composable.
    if (value.isBlank() || value == "null") return
    // Exact, case-sensitive match: "failed" gets error colours, while "Failed" or any other value
    // such as "paid" gets primary colours.
    val danger = value in setOf("cancelled", "rejected", "failed")
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = (if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary).copy(alpha = 0.09f)
    ) {
        // Underscores become spaces and only the first character is upper-cased, so
        // "out_for_delivery" shows as "Out for delivery".
        val label = value.replace('_', ' ').replaceFirstChar { it.uppercase() }
        Text(
            label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * Logo tile beside the name and category. `large` raises the tile from 48 to 68 dp and swaps the
 * name style from titleMedium to headlineSmall.
 */
@Composable
internal fun BusinessIdentity(model: InboxModel, b: JSONObject, large: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(if (large) 68.dp else 48.dp).clip(RoundedCornerShape(18.dp)).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center
        ) {
            // With no logo_url, or the text "null", the tile shows the buildings icon on the
            // container colour instead.
            if (b.optString("logo_url").isNotBlank() && b.optString("logo_url") != "null") {
                BusinessImage(model, b.optString("logo_url"), Modifier.fillMaxSize())
            } else {
                Icon(PhIcons.regular.buildings, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            }
        }
        // weight(1f) gives this column all the width left after the tile, so long names wrap or
        // ellipsize instead of pushing the row wider.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weight on the name keeps the verified icon in view even when the name is cut
                // off at two lines.
                Text(
                    b.optString("name"),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = if (large) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium
                )
                // optBoolean defaults to false, so a business with no "verified" key shows no
                // badge.
                if (b.optBoolean("verified")) Icon(
                    PhIcons.fill.verified,
                    contentDescription = "Reviewed business",
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(19.dp)
                )
            }
            // Unlike the logo, the category has no blank or "null" check, so whatever optString
            // returns is shown.
            Text(
                b.optString("category"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Listing card for one business. Tapping it sets the model's business destination to this
 * business's id. getString throws JSONException when "id" is missing, so every object passed here
 * must carry an id.
 */
@Composable
internal fun BusinessDiscoveryCard(model: InboxModel, b: JSONObject) {
    OutlinedCard(
        onClick = { model.setBusinessDestination(BusinessDestination(b.getString("id"))) },
        shape = RoundedCornerShape(24.dp)
    ) {
        // The cover band appears only when a cover URL is present; otherwise the card opens
        // directly with the identity block.
        if (b.optString("cover_url").isNotBlank() && b.optString("cover_url") != "null") {
            BusinessImage(model, b.optString("cover_url"), Modifier.fillMaxWidth().height(138.dp))
        }
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            BusinessIdentity(model, b)
            if (b.optString("description").isNotBlank() && b.optString("description") != "null") Text(
                b.optString("description"),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // takeIf maps the literal "null" to null and orEmpty turns that into "", so a
                // missing location leaves empty space. The weight still pushes "Explore" to the
                // end.
                Text(
                    b.optString("location").takeIf { it != "null" }.orEmpty(),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Text("Explore", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                Icon(
                    PhIcons.regular.arrowForward,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(start = 6.dp).size(18.dp)
                )
            }
        }
    }
}

/**
 * Summary card for one order. The amount arrives already formatted from the caller, and the tap
 * action is the caller's.
 */
@Composable
internal fun BusinessOrderCard(o: JSONObject, amount: String, onClick: () -> Unit) {
    OutlinedCard(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {
                    Icon(
                        PhIcons.regular.package_,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(10.dp).size(21.dp)
                    )
                }
                Column(Modifier.weight(1f)) {
                    Text(o.optString("business_name"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Text(
                        o.optString("number"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Icon(PhIcons.regular.chevronRight, contentDescription = null, modifier = Modifier.size(18.dp))
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When the state is blank or "null", BusinessStatus emits nothing, and
                // SpaceBetween with a single child places the amount at the start of the row
                // instead of the end.
                BusinessStatus(o.optString("state"))
                Text(
                    amount,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}

/**
 * Full-width store header: a cover band, the large identity block, follower count and two action
 * buttons. While `busy` is true, both buttons are disabled, which blocks repeat taps during a
 * pending action.
 */
@Composable
internal fun BusinessStoreHeader(model: InboxModel, b: JSONObject, busy: Boolean, onMessage: () -> Unit, onFollow: () -> Unit) {
    OutlinedCard(shape = RoundedCornerShape(28.dp)) {
        // The gradient shows whenever no cover image is drawn over it. Center alignment positions
        // the fallback icon, and the category badge overrides it with its own BottomStart
        // alignment.
        Box(
            Modifier.fillMaxWidth().height(180.dp).background(
                Brush.linearGradient(
                    listOf(
                        MaterialTheme.colorScheme.primaryContainer,
                        MaterialTheme.colorScheme.secondaryContainer
                    )
                )
            ),
            contentAlignment = Alignment.Center
        ) {
            if (b.optString("cover_url").isNotBlank() && b.optString("cover_url") != "null") {
                BusinessImage(model, b.optString("cover_url"), Modifier.fillMaxSize())
            } else {
                Icon(
                    PhIcons.regular.buildings,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)
                )
            }
            // Declared after the image, so the category badge is drawn on top of the cover.
            Surface(
                modifier = Modifier.align(Alignment.BottomStart).padding(14.dp),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f)
            ) {
                Text(
                    b.optString("category"),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            BusinessIdentity(model, b, large = true)
            if (b.optString("description").isNotBlank() && b.optString("description") != "null") Text(
                b.optString("description"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        PhIcons.regular.people,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    // optInt defaults to 0, and the label is never made singular, so counts render
                    // as "0 followers" or "1 followers".
                    Text("${b.optInt("followers")} followers", style = MaterialTheme.typography.labelMedium)
                }
                // "delivery available" is not in BusinessStatus's error set, so it gets primary
                // colours and is shown as "Delivery available".
                if (b.optBoolean("allow_delivery")) BusinessStatus("delivery available")
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Button(
                    onClick = onMessage,
                    enabled = !busy && b.optBoolean("can_inquire", true),
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp)
                ) {
                    Icon(PhIcons.regular.chatCircle, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(7.dp))
                    // is_owner changes only the label; whether the button is enabled still depends
                    // on busy and can_inquire alone.
                    Text(if (b.optBoolean("is_owner")) "Your business" else "Message")
                }
                OutlinedButton(
                    onClick = onFollow,
                    enabled = !busy,
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp)
                ) {
                    Icon(
                        if (b.optBoolean("following")) PhIcons.regular.check else PhIcons.regular.personAdd,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.width(7.dp))
                    Text(if (b.optBoolean("following")) "Following" else "Follow")
                }
            }
        }
    }
}

/**
 * Detail card listing the description and whichever contact fields are present. Tapping the email
 * calls onEmail with the address.
 */
@Composable
internal fun BusinessAbout(b: JSONObject, onEmail: (String) -> Unit) {
    OutlinedCard(shape = RoundedCornerShape(24.dp)) {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            BusinessSection("About this business")
            if (b.optString("description").isNotBlank() && b.optString("description") != "null") Text(
                b.optString("description"),
                style = MaterialTheme.typography.bodyMedium
            )
            // The order of these pairs fixes the on-screen order. Each field that is blank or
            // "null" is skipped, so the card can shrink to the heading and the footer note.
            listOf(
                "location" to "Location",
                "public_email" to "Business email",
                "support_policy" to "Support & returns"
            ).forEach { (field, label) ->
                val value = b.optString(field)
                if (value.isNotBlank() && value != "null") {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // The else branch covers support_policy, the only remaining field in the
                        // list.
                        Icon(
                            when (field) {
                                "public_email" -> PhIcons.regular.mail
                                "location" -> PhIcons.regular.explore
                                else -> PhIcons.regular.headset
                            }, contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(21.dp)
                        )
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                label,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium
                            )
                            // The email is passed to onEmail exactly as stored. Zero content
                            // padding lines the button text up with the label above it.
                            if (field == "public_email") TextButton(
                                onClick = { onEmail(value) },
                                contentPadding = PaddingValues(0.dp)
                            ) { Text(value) } else Text(value, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
            // This fixed advice line is always shown, whether or not any field above was rendered.
            Text(
                "Contact the business before ordering if you need to confirm delivery, booking or return details.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

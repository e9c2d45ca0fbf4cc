/*
 * Draws a two-option pill toggle between "Ciao chat" (false) and "SMS" (true). A surface highlight
 * slides behind the selected half. The switch holds no selection state of its own: it shows
 * whatever `sms` says and reports taps through `choose`. The caller must feed the chosen value
 * back in as `sms` for the highlight to move.
 */
package tz.co.julio.replica

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun MessageTransportSwitch(
    sms: Boolean,
    enabled: Boolean = true,
    modifier: Modifier = Modifier.width(252.dp),
    choose: (Boolean) -> Unit
) {
    // The 3dp padding is applied before the content is measured, so `maxWidth` below is the inner
    // track. With the default 252dp width that track is 246dp.
    BoxWithConstraints(
        modifier
            .height(44.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(3.dp)
    ) {
        val trackWidth = maxWidth
        // Each option Row takes weight 1f of the same inner width, so the highlight stays exactly
        // as wide as one option. With the default width, each half is 123dp.
        val slotWidth = trackWidth / 2
        // The target is 0dp for the left option or one slot width for the right. The highlight
        // animates there over 220ms instead of jumping when `sms` changes.
        val offset by animateDpAsState(
            if (sms) slotWidth else 0.dp,
            tween(220),
            label = "Message transport"
        )
        // Sliding highlight behind the selected option
        Surface(
            Modifier
                .offset(x = offset)
                .width(slotWidth)
                .fillMaxHeight(),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 3.dp
        ) {}
        Row(Modifier.fillMaxSize()) {
            // The Boolean in each pair is the value passed to `choose`. Its position in this list
            // must match the highlight offset: false is on the left at 0, true is on the right at
            // `slotWidth`.
            listOf(false to "Ciao chat", true to "SMS").forEach { (option, label) ->
                Row(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(CircleShape)
                        .semantics {
                            // Marks each half as a selectable tab so accessibility services
                            // announce which transport is active.
                            selected = sms == option
                            role = Role.Tab
                        }
                        .clickable(enabled = enabled) { choose(option) },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally)
                ) {
                    val icons = PhIcons.default
                    // The icon has no content description, so the label Text alone describes the
                    // option. The icon uses the primary tint only for the selected option.
                    Icon(
                        if (option) icons.sms else icons.wifi,
                        null,
                        modifier = Modifier.size(16.dp),
                        tint = if (sms == option) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        label,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/*
 * Draws one feature as a two-row Compose block: a tappable header with icon, name, status line and
 * on/off switch, and below it a row of action buttons. All inputs come from the constructor: a
 * feature JSON object, plain flags, and MutableState holders such as guide, busy, data and error
 * that the caller owns. The class keeps no state of its own and passes those holders on to helper
 * functions. The header tap and the setup button both run hiveFeatureTap, the switch runs
 * hiveFeatureSwitch, and the open button runs enableHiveFeature.
 */
package tz.co.julio.replica

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Renders one extra feature row with its switch and action buttons. */
class SparksFeatureContent(
    private val feature: JSONObject,
    private val guide: MutableState<JSONObject>,
    private val accent: Color,
    private val available: Boolean,
    private val on: Boolean,
    private val scope: CoroutineScope,
    private val model: InboxModel,
    private val id: String,
    private val credential: String,
    private val owner: Int,
    private val busy: MutableState<Boolean>,
    private val data: MutableState<JSONObject>,
    private val error: MutableState<String>,
    private val navigate: (String) -> Unit,
    private val assist: MutableState<Boolean>,
    private val organiser: MutableState<String>,
    private val expression: MutableState<String>,
    private val collections: MutableState<String>,
    private val groupTools: MutableState<Boolean>,
    private val voiceSearch: MutableState<Boolean>,
) {
    /**
     * Must be called from composition. It re-reads busy.value on each recomposition, so the switch
     * locks while busy is true.
     */
    @Composable
    fun Content() {
        val status = accent
        val isAvailable = available
        val isEnabled = on
        val botScope = scope
        val hiveModel = model
        val id = id
        val credential = credential
        val owner = owner
        val data = data
        val error = error
        // Remembered against feature only, so the header and the setup button share one lambda
        // that is rebuilt only when a different feature object arrives.
        val openSetup = remember(feature) { { hiveFeatureTap(feature, guide) } }
        // The first matching branch wins, so requires_setup overrides every other state. For
        // example, requires_setup false, on false and available true gives "Ready to enable". With
        // on true, the text is the second element of sparkAction(id).
        val subtitle = copyText(
            if (feature.optBoolean("requires_setup")) "Ciao server setup needed · not your phone"
            else if (isEnabled) sparkAction(id).second as String
            else if (isAvailable) "Ready to enable"
            else "Unlock required"
        )
        // The switch callback is rebuilt only when one of the listed keys changes. Each toggle
        // hands the requested value and all shared state holders to hiveFeatureSwitch, which
        // decides what happens next.
        val change = remember(botScope, hiveModel, id, credential, owner, feature) {
            { desired: Boolean ->
                hiveFeatureSwitch(
                    desired,
                    hiveModel,
                    id,
                    credential,
                    feature,
                    data,
                    owner,
                    guide,
                    botScope,
                    busy,
                    error
                )
            }
        }
        Column {
            // The whole header row is clickable, so a tap anywhere except on the switch opens the
            // same setup path as the text button.
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = openSetup)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon tile uses the accent colour at 10% alpha for its background and the
                // full accent colour for the icon tint.
                Box(
                    modifier = Modifier.size(42.dp).clip(RoundedCornerShape(13.dp))
                        .background(status.copy(alpha = 0.10f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(extraIcon(id), null, tint = status)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        feature.optString("name"),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        subtitle,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Three conditions must all hold for the switch to accept input. Nothing can be in
                // progress, and the feature must be available or already on. A setup-only feature
                // can only be switched while it is on. For example, available true, on false and
                // requires_setup true gives a disabled switch, while any feature that is on can be
                // turned off whenever busy is false.
                Switch(
                    checked = isEnabled, onCheckedChange = change,
                    enabled = !busy.value &&
                        (isAvailable || isEnabled) &&
                        (!feature.optBoolean("requires_setup") || isEnabled),
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                        checkedTrackColor = MaterialTheme.colorScheme.primary
                    )
                )
            }
            // The 58dp start padding matches the 16dp row padding plus the 42dp icon tile, so the
            // buttons line up under the text column.
            Row(
                Modifier.fillMaxWidth().padding(start = 58.dp, end = 12.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This button is always shown and shares openSetup with the header row. Because it
                // has weight 1, it fills the row when the second button is absent.
                TextButton(
                    onClick = openSetup, modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 4.dp),
                    content = { setupButtonLabel() }
                )
                // This repeats part of the subtitle logic: the open button appears only for a
                // feature that is on and not flagged requires_setup.
                if (isEnabled && !feature.optBoolean("requires_setup")) {
                    // This remember sits inside the if block, so its cached lambda is dropped
                    // whenever the button leaves the composition. It is recreated when model,
                    // navigate or feature change.
                    val openFeature = remember(model, navigate, feature) {
                        {
                            enableHiveFeature(
                                feature,
                                model,
                                navigate,
                                guide,
                                assist,
                                organiser,
                                expression,
                                collections,
                                groupTools,
                                voiceSearch
                            )
                        }
                    }
                    // The button label comes from featureLabel(id). It takes equal weight with the
                    // setup button, so the row splits in half when both are shown.
                    FilledTonalButton(
                        onClick = openFeature, modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 8.dp),
                        content = { featureLabel(id) }
                    )
                }
            }
        }
    }
}

/*
 * Renders pieces of the call screen in Compose: the body of a sheet for picking a camera look, and
 * a round labelled button for call controls. The picker reads the current call state for its hint
 * text, selected effect and paused notice. It reads the inbox extras to set the premium flag and
 * passes each chosen entry to the model's call effect method. Every visible string goes through
 * copyText before it is shown.
 */
package tz.co.julio.replica

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// Content of the camera looks bottom sheet shown during a call.
@Composable
private fun ColumnScope.LookPickerContent(
    call: CallState,
    model: InboxModel,
    inbox: State<InboxState>,
    lookPreview: MutableState<Bitmap?>,
) {
    Column(
        modifier = Modifier
            .padding(vertical = 24.dp)
            .navigationBarsPadding(),
    ) {
        Text(copyText("Camera looks"), style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 24.dp))
        // The hint depends on call.camera: with the camera off, the user is told to turn it on
        // instead of to preview.
        Text(
            copyText(if (call.camera) "Preview your camera before choosing a look." else "Turn on your camera to preview looks on your face."),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
        )
        Spacer(Modifier.height(12.dp))
        val effect = call.effect
        // Premium is true only when extraOn reports the "call-portraits" extra as on in the
        // current inbox state.
        val portraitsOn = extraOn(inbox.value.extras, "call-portraits")
        CameraLookPicker(
            selected = effect,
            premium = portraitsOn,
            preview = lookPreview.value,
            choose = remember(model) { { entry: String ->
                model.app.calls.effect(entry)
            } },
        )
        // This notice appears only while the call reports its effects as paused.
        if (call.effectsPaused) {
            Text(copyText("Effects paused to keep your call smooth."), modifier = Modifier.padding(24.dp))
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
internal fun CallControl(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A disabled control loses its shadow and its icon tint drops to 40% alpha. A selected
        // control takes the primary container colour.
        Surface(
            onClick = onClick,
            enabled = enabled,
            shape = CircleShape,
            color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
            shadowElevation = if (enabled) 5.dp else 0.dp,
        ) {
            // The label also serves as the icon's content description, so screen readers announce
            // it.
            Icon(icon, copyText(label), Modifier.padding(16.dp).size(23.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 1f else 0.4f))
        }
        Text(copyText(label), style = MaterialTheme.typography.labelSmall)
    }
}

/*
 * Renders the one alert held in the mini-alert controller's state as a popup card near the top of
 * the window. Tapping the card's text opens a dialog with the full message. Each new connection
 * value is passed to the controller, whose state flow then decides which alert, if any, is shown.
 * Alerts that are not persistent are timed out here. Both the timeout and the close button dismiss
 * the alert by its id.
 */
package tz.co.julio.replica

import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay

/** Ephemeral Material toast shown at the top of the screen; tapping its text opens the full message. */
@Composable
fun MiniAlertHost(model: InboxModel, connection: BackendConnection) {
    val controller = model.app.miniAlerts
    // A null value means there is no alert, so nothing but the optional dialog is drawn.
    val current by controller.state.collectAsStateWithLifecycle()
    val accessibility = LocalAccessibilityManager.current
    // Kept apart from the alert, so the dialog stays open after the card is dismissed or times
    // out.
    var details by remember { mutableStateOf<String?>(null) }

    // Keyed on connection, so the controller is told only when the value changes.
    LaunchedEffect(connection) { controller.network(connection) }
    current?.let { alert ->
        LaunchedEffect(alert.id) {
            if (!alert.persistent) {
                // Remaining time is measured against the same monotonic clock. For example,
                // expires 4000 ms from now gives 4000, while an already passed expiry gives 0 and
                // dismisses at once.
                val baseDuration = (alert.expires - SystemClock.elapsedRealtime()).coerceAtLeast(0)
                // The accessibility service may lengthen the timeout for users who need more time,
                // given that the card has icons, text and controls. Without a manager the raw
                // remaining time is used.
                val timeoutMs = accessibility?.calculateRecommendedTimeoutMillis(
                    baseDuration,
                    containsIcons = true,
                    containsText = true,
                    containsControls = true,
                ) ?: baseDuration
                delay(timeoutMs)
                // Dismissing by id leaves any newer alert untouched.
                controller.dismiss(alert.id)
            }
        }
        Popup(alignment = Alignment.TopCenter) {
            val colors = MaterialTheme.colorScheme
            val container = if (alert.error) colors.errorContainer else colors.secondaryContainer
            Surface(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(start = 20.dp, top = 62.dp, end = 20.dp)
                    .widthIn(max = 380.dp)
                    .fillMaxWidth()
                    .semantics { liveRegion = LiveRegionMode.Polite },
                shape = RoundedCornerShape(24.dp),
                color = container,
                tonalElevation = 3.dp,
                shadowElevation = 3.dp,
            ) {
                Row(
                    modifier = Modifier.heightIn(min = 48.dp).padding(start = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Error wins over connection. A connection alert shows the offline icon only
                    // while the connection is not READY; otherwise it shows the check icon.
                    Icon(
                        if (alert.error) PhIcons.regular.info
                        else if (alert.connection && connection != BackendConnection.READY) PhIcons.regular.cloudOff
                        else PhIcons.regular.checkCircle,
                        contentDescription = null,
                        modifier = Modifier.size(19.dp),
                    )
                    // Clipped to one line with an ellipsis; tapping the text copies the full alert
                    // text into details, which opens the dialog.
                    Text(
                        copyText(alert.text),
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 10.dp)
                            .clickable { details = alert.text },
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    IconButton(
                        onClick = { controller.dismiss(alert.id) },
                        modifier = Modifier.size(48.dp),
                    ) {
                        Icon(PhIcons.regular.x, null, Modifier.size(18.dp))
                    }
                }
            }
        }
    }
    // Both the OK button and dismissing outside clear details, which closes the dialog.
    details?.let { message ->
        AlertDialog(
            onDismissRequest = { details = null },
            confirmButton = { TextButton(onClick = { details = null }) { Text("OK") } },
            title = { Text("Alert") },
            text = { Text(copyText(message)) },
        )
    }
}

/*
 * Helpers for the call screen's overflow menu and its audio bottom sheet. Both menu actions set
 * the shared `more` flag to false before acting, so the menu closes whichever branch runs. In the
 * audio sheet, the endpoint list comes from observed State. Tapping a row goes through
 * requestConnectAndRoute, which may first ask for a Bluetooth grant, and then routeToEndpoint.
 * That step switches the route in a coroutine and then clears the `audio` flag to close the sheet.
 * A check mark appears on the row equal to the current endpoint.
 */
package tz.co.julio.replica

import android.Manifest
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.telecom.CallEndpointCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Overflow-menu action: closes the menu, then minimises the call.
private fun hideMenuAndMinimise(minimise: () -> Unit, more: MutableState<Boolean>) {
    more.value = false
    minimise()
}

// Overflow-menu action: stops an active screen share, otherwise asks for a capture grant.
internal fun toggleScreenShare(
    call: CallState,
    model: InboxModel,
    projection: ManagedActivityResultLauncher<Intent, *>,
    activity: MainActivity,
    more: MutableState<Boolean>
) {
    // The menu is closed before either branch runs.
    more.value = false
    if (call.sharing) {
        model.shareScreen(null)
    } else {
        // The capture grant's result goes to the `projection` launcher's callback, not back into
        // this function.
        projection.launch(activity.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
    }
}

// Bottom-sheet content listing the call audio endpoints and the audio profile picker.
@Composable
internal fun ColumnScope.CallAudioSheet(
    model: InboxModel,
    endpoints: State<List<CallEndpointCompat>>,
    scope: CoroutineScope,
    activity: MainActivity,
    audio: MutableState<Boolean>,
    endpoint: State<CallEndpointCompat?>,
    inbox: State<InboxState>
) {
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(24.dp).navigationBarsPadding()
    ) {
        Text(copyText("Call audio"), style = MaterialTheme.typography.titleLarge)
        // With no endpoints, only this hint shows; the loop below draws nothing, but the divider
        // and profile picker still render.
        if (endpoints.value.isEmpty()) Text(copyText("No audio routes are available."), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        endpoints.value.forEach { target ->
            val routeAction = remember(scope, model, target, activity) {
                { requestConnectAndRoute(target, activity, scope, model, audio) }
            }
            ListItem(
                headlineContent = { Text(target.name.toString()) },
                modifier = Modifier.clickable(onClick = routeAction),
                leadingContent = {
                    Icon(
                        if (target.type == CallEndpointCompat.TYPE_SPEAKER) PhIcons.Default.VolumeUp else PhIcons.Default.Headset,
                        null
                    )
                },
                trailingContent = {
                endpointCheckIcon(target, endpoint)
            })
        }
        HorizontalDivider()
        AudioProfilePicker(
            inbox.value.audioProfile,
            extraOn(inbox.value.extras, "noise-profiles"),
            remember(model) { { profile: String -> model.audioProfile(profile) } }
        )
    }
}

// Bluetooth routes on Android 12+ need the connect grant before switching.
private fun requestConnectAndRoute(target: CallEndpointCompat, activity: MainActivity, scope: CoroutineScope, model: InboxModel, audio: MutableState<Boolean>) {
    val route = { routeToEndpoint(scope, model, target, audio) }
    // SDK 31 is Android 12. In that case the route is handed to requirePermissions instead of
    // being called; on other versions or endpoint types it runs at once.
    if (Build.VERSION.SDK_INT >= 31 && target.type == CallEndpointCompat.TYPE_BLUETOOTH) {
        activity.requirePermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), route)
    } else route()
}

private fun routeToEndpoint(scope: CoroutineScope, model: InboxModel, target: CallEndpointCompat, audio: MutableState<Boolean>) {
    scope.launch {
        model.route(target)
        // Set only after model.route returns, so the sheet closes after the switch. If route
        // throws, this line is skipped and the sheet stays open.
        audio.value = false
    }
}

// Marks the endpoint that is currently in use.
@Composable
private fun endpointCheckIcon(target: CallEndpointCompat, endpoint: State<CallEndpointCompat?>) {
    // Uses CallEndpointCompat equality. A null current endpoint matches no row, so no check is
    // shown.
    if (target == endpoint.value) Icon(PhIcons.Default.Check, null)
}

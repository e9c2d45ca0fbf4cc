/*
 * Builds the scrollable action list for the call screen's "more" sheet. Each row either acts on
 * the call directly or swaps this sheet for another one. Which rows appear depends on the tools
 * permission check, whether the call is video, whether an active call conversation exists, and
 * whether an inbox extra is on. The caller owns the sheet visibility as MutableState flags. Rows
 * that open another sheet clear moreOpen and set that sheet's flag in the same click. Screen
 * sharing is handed to toggleScreenShare, together with the projection launcher and the activity.
 */
package tz.co.julio.replica

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.PanTool
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.ScreenShare
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Call action list shown in the "more" sheet of the call screen.
@Composable
internal fun CallMoreSheet(
    model: InboxModel,
    call: CallState,
    video: Boolean,
    minimise: () -> Unit,
    projection: ManagedActivityResultLauncher<Intent, ActivityResult>,
    activity: MainActivity,
    gridView: MutableState<Boolean>,
    toolsStateRef: State<RoomToolsState>,
    moreOpen: MutableState<Boolean>,
    addOpen: MutableState<Boolean>,
    roomToolsOpen: MutableState<Boolean>,
    continueCallOpen: MutableState<Boolean>,
    inboxStateRef: State<InboxState>,
    recapOpen: MutableState<Boolean>,
) {
    // The scroll state is remembered so the list keeps its position across recompositions.
    // navigationBarsPadding comes after the fixed padding, which keeps the last rows clear of the
    // system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .navigationBarsPadding(),
    ) {
        ListItem(
            headlineContent = { Text("Minimise call") },
            leadingContent = { Icon(Icons.Rounded.AutoAwesome, null) },
            modifier = Modifier.clickable {
                // Minimising and closing the sheet happen in the same click, so the sheet does not
                // stay open over the minimised call.
                minimise()
                moreOpen.value = false
            },
        )

        // When the check fails the row is left out entirely rather than disabled. The label
        // follows call.sharing, so the same row both starts and stops sharing.
        if (model.tools.can("media.share-screen")) {
            ListItem(
                headlineContent = { Text(copyText(if (call.sharing) "Stop sharing" else "Share screen")) },
                leadingContent = { Icon(Icons.Rounded.ScreenShare, null) },
                modifier = Modifier.clickable {
                    // moreOpen is passed along instead of being cleared here, so toggleScreenShare
                    // decides when the sheet closes.
                    toggleScreenShare(call, model, projection, activity, moreOpen)
                },
            )
        }
        if (video) {
            // Flip between the front and back cameras mid-call.
            ListItem(
                headlineContent = { Text("Switch camera") },
                leadingContent = { Icon(Icons.Rounded.Cameraswitch, null) },
                modifier = Modifier.clickable(enabled = call.camera) {
                    // The row stays visible while the camera is off, but enabled = call.camera
                    // makes it ignore taps until the camera is on.
                    model.app.calls.switchCamera()
                    moreOpen.value = false
                },
            )
        }
        if (video) {
            // Toggle between grid and focus view.
            ListItem(
                headlineContent = { Text(copyText(if (gridView.value) "Focus view" else "Grid view")) },
                leadingContent = { Icon(Icons.Rounded.Apps, null) },
                modifier = Modifier.clickable {
                    // The label names the view a tap switches to. For example, while gridView is
                    // true it reads "Focus view", and tapping sets gridView to false.
                    gridView.value = !gridView.value
                    moreOpen.value = false
                },
            )
        }
        ListItem(
            headlineContent = { Text("Add people") },
            leadingContent = { Icon(Icons.Rounded.PersonAdd, null) },
            modifier = Modifier.clickable {
                // Clearing this flag and setting the next one in one handler swaps one sheet for
                // the other without both being open.
                moreOpen.value = false
                addOpen.value = true
            },
        )
        ListItem(
            headlineContent = { Text("Room") },
            leadingContent = { Icon(Icons.Rounded.Dashboard, null) },
            modifier = Modifier.clickable {
                moreOpen.value = false
                roomToolsOpen.value = true
            },
        )

        // Only offered while there is a call to continue.
        val conversation = model.app.activeCallConversation
        // isNullOrBlank hides the row when no conversation is set and also when the value is empty
        // or only whitespace.
        if (!conversation.isNullOrBlank()) {
            ListItem(
                headlineContent = { Text("Continue another call") },
                supportingContent = { Text("Stay in this call if the other one drops") },
                leadingContent = { Icon(Icons.Rounded.SwapHoriz, null) },
                modifier = Modifier.clickable {
                    moreOpen.value = false
                    continueCallOpen.value = true
                },
            )
        }
        // Shown only when the meeting-highlights extra is on.
        val roomExtras = inboxStateRef.value.extras
        // The extras come from the current inbox state, so the row appears or disappears on
        // recomposition as that state changes.
        if (extraOn(roomExtras, "meeting-highlights")) {
            ListItem(
                headlineContent = { Text("Meeting recap") },
                leadingContent = { Icon(Icons.Rounded.AutoAwesome, null) },
                modifier = Modifier.clickable {
                    moreOpen.value = false
                    recapOpen.value = true
                },
            )
        }
        // Toggles the participant's raised hand.
        if (model.tools.can("raise-hand")) {
            ListItem(
                headlineContent = { Text("Raise hand") },
                leadingContent = { Icon(Icons.Rounded.PanTool, null) },
                modifier = Modifier.clickable {
                    // The tools state is read when the row is tapped, not when it is composed, so
                    // the click uses the latest participant data.
                    val data = toolsStateRef.value.data
                    // raised is true only if data has a participant object whose hand_raised_at is
                    // present and not JSON null. A missing data, participant or key counts as not
                    // raised, because == true turns a null chain into false.
                    val raised = data?.optJSONObject("participant")
                        ?.let { !it.isNull("hand_raised_at") } == true
                    // Sends the opposite of the current state. For example, if hand_raised_at is
                    // set, raised is true and the change sends raised false. The label reads
                    // "Raise hand" either way.
                    model.tools.change("hand", json("raised" to !raised))
                    moreOpen.value = false
                },
            )
        }
    }
}

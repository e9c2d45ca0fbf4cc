/*
 * Holds the fixed Compose content for the message extras screens as top-level lambda values, so
 * each slot reuses one lambda instance instead of a new one built on every recomposition. The
 * receiver type shows where a value fits: RowScope values fill row-based slots such as button
 * content, plain values fill dialog icon, title and text slots, and LazyItemScope values are list
 * items. Every Text string passes through copyText() before it is shown. None of these values
 * holds state or takes parameters, so callers supply behaviour such as click handlers themselves.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared content for the message extras buttons, dialogs and list items.

internal val cloudDraftButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(PhIcons.Default.CloudSync, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Cloud draft".copyText())
    }

/**
 * Uses the same inline icon, 6 dp gap and text layout as the cloud draft button. Keep the sizes in
 * step when editing either one.
 */
internal val scheduleButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(PhIcons.Default.Schedule, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Schedule".copyText())
    }

/**
 * Hands the label text and icon to ToolButtonLabel. The RowScope button values below do the same,
 * except for retryButtonContent.
 */
internal val closeButtonContent: @Composable RowScope.() -> Unit =
    {
        ToolButtonLabel("Close", PhIcons.Default.Close)
    }

internal val reloadDraftButtonContent: @Composable RowScope.() -> Unit =
    {
        ToolButtonLabel("Reload saved draft", PhIcons.Default.Refresh)
    }

internal val restoreToComposerButtonContent: @Composable RowScope.() -> Unit =
    {
        ToolButtonLabel("Restore to composer", PhIcons.Default.EditNote)
    }

internal val restoreConfirmButtonContent: @Composable RowScope.() -> Unit =
    {
        ToolButtonLabel("Restore", PhIcons.Default.Check)
    }

internal val keepTextButtonContent: @Composable RowScope.() -> Unit =
    {
        ToolButtonLabel("Keep text", PhIcons.Default.Close)
    }

/**
 * Icon, title and text for the replace draft dialog. The icon has no description because the title
 * already says what the dialog is for.
 */
internal val replaceDraftDialogIcon: @Composable () -> Unit =
    {
        Icon(PhIcons.Default.EditNote, contentDescription = null)
    }

internal val replaceDraftDialogTitle: @Composable () -> Unit =
    {
        Text("Replace composer text?".copyText())
    }

internal val replaceDraftDialogText: @Composable () -> Unit =
    {
        Text("Your current composer text will be replaced with the saved draft. Nothing will be sent.".copyText())
    }

internal val clearDraftConfirmButtonContent: @Composable RowScope.() -> Unit =
    {
        ToolButtonLabel("Clear saved draft", PhIcons.Default.DeleteOutline)
    }

internal val clearDraftCancelButtonContent: @Composable RowScope.() -> Unit =
    {
        ToolButtonLabel("Cancel", PhIcons.Default.Close)
    }

/**
 * Icon, title and text for the clear draft dialog. As with the replace dialog, the icon is left
 * without a description and the title carries the meaning.
 */
internal val clearDraftDialogIcon: @Composable () -> Unit =
    {
        Icon(PhIcons.Default.DeleteOutline, contentDescription = null)
    }

internal val clearDraftDialogTitle: @Composable () -> Unit =
    {
        Text("Clear saved draft?".copyText())
    }

internal val clearDraftDialogText: @Composable () -> Unit =
    {
        Text("This removes the cloud draft for this conversation. It does not delete any messages.".copyText())
    }

internal val scheduleConfirmButtonContent: @Composable RowScope.() -> Unit =
    {
        ToolButtonLabel("Schedule", PhIcons.Default.Schedule)
    }

/**
 * The cancel values for the schedule dialog and both pickers show the same label and icon, but
 * they are separate values. Changing one leaves the others as they are.
 */
internal val scheduleCancelButtonContent: @Composable RowScope.() -> Unit =
    {
        ToolButtonLabel("Cancel", PhIcons.Default.Close)
    }

internal val chooseDateTimeButtonContent: @Composable RowScope.() -> Unit =
    {
        ToolButtonLabel("Choose date & time", PhIcons.Default.Event)
    }

internal val nextButtonContent: @Composable RowScope.() -> Unit =
    {
        ToolButtonLabel("Next", PhIcons.Default.ArrowForward)
    }

internal val datePickerCancelButtonContent: @Composable RowScope.() -> Unit =
    {
        ToolButtonLabel("Cancel", PhIcons.Default.Close)
    }

internal val setTimeButtonContent: @Composable RowScope.() -> Unit =
    {
        ToolButtonLabel("Set time", PhIcons.Default.Check)
    }

internal val timePickerCancelButtonContent: @Composable RowScope.() -> Unit =
    {
        ToolButtonLabel("Cancel", PhIcons.Default.Close)
    }

internal val chooseTimeTitle: @Composable () -> Unit =
    {
        Text("Choose time".copyText())
    }

/**
 * Header item for the scheduled list: a titleLarge heading followed by a hint line, both emitted
 * directly into the item scope.
 */
internal val scheduledMessagesHeader: @Composable LazyItemScope.() -> Unit =
    {
        Text("Scheduled messages".copyText(), style = MaterialTheme.typography.titleLarge)
        Text("Write in a chat, then open Composer tools and choose Schedule.".copyText())
    }

/**
 * With no progress value, the indicator runs indeterminate and stretches to the item's full width.
 */
internal val scheduledMessagesLoading: @Composable LazyItemScope.() -> Unit =
    {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

/**
 * Text only, with no icon, unlike the labelled tool buttons.
 */
internal val retryButtonContent: @Composable RowScope.() -> Unit =
    {
        Text("Retry".copyText())
    }

internal val noScheduledMessagesItem: @Composable LazyItemScope.() -> Unit =
    {
        Text("No scheduled messages.".copyText())
    }

/**
 * The only icon here with a content description. Its lambda renders no text beside it, so screen
 * readers need this label to announce the control.
 */
internal val cancelScheduledMessageIcon: @Composable () -> Unit =
    {
        Icon(
            PhIcons.Default.Close,
            contentDescription = "Cancel scheduled message",
        )
    }

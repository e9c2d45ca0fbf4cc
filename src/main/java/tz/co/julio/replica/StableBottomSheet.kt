package tz.co.julio.replica

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The app's bottom sheet. Callers name its dismiss action onDismissRequest or onDismiss, or pass
 * it first; each is the same action.
 */
@Composable
fun StableBottomSheet(
    onDismissRequest: () -> Unit = {},
    modifier: Modifier = Modifier,
    sheetState: SheetState = rememberModalBottomSheetState(),
    onDismiss: () -> Unit = onDismissRequest,
    content: @Composable ColumnScope.() -> Unit,
) = ModalBottomSheet(onDismiss, modifier, sheetState, content = content)

package tz.co.julio.replica

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Default icon content for the alert dialog.
internal val lambdaAlertDialogInfoIcon: @Composable () -> Unit =
    @Composable {
        // Decorative only: a null description keeps screen readers from announcing it.
        Icon( PhIcons.Regular.Info, contentDescription = null)
    }

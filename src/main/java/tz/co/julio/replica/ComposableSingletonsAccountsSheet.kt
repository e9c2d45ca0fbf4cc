/*
 * Holds ready-made Compose content for the accounts sheet as top-level values, so every use shares
 * one lambda instance instead of building a new one. The RowScope lambdas fill button content
 * slots, and the plain lambdas fill icon or text slots. Each icon passes a null content
 * description, so only the text next to it describes the action.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable content lambdas used by the accounts sheet.
internal val lambdaSwitchAccountIcon: @Composable () -> Unit =
    @Composable {
        // Padding is applied before size, so the 28dp icon takes up 52dp in total (12 + 28 + 12).
        Icon(
            imageVector =  PhIcons.Regular.SwitchAccount,
            contentDescription = null,
            modifier = Modifier.padding(12.dp).size(28.dp),
        )
    }
internal val lambdaAddAccountButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
        // The second positional argument is the content description.
        Icon( imageVector = PhIcons.Regular.PersonAddAlt1, null, Modifier.size(22.dp))
        Spacer(Modifier.width(10.dp))
        Text("Add account")
    }
internal val lambdaCancelButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
        Text("Cancel")
    }
internal val lambdaLogoutIcon: @Composable () -> Unit =
    @Composable {
        // An AutoMirrored icon flips horizontally in right-to-left layouts.
        Icon( imageVector = PhIcons.AutoMirrored.Filled.Logout, null)
    }
internal val lambdaSignOutDescription: @Composable () -> Unit =
    @Composable {
        Text(
            "This signs this saved account out on this phone and removes its local chat " +
                "history and drafts. It does not delete the account or affect your other accounts.",
        )
    }
internal val lambdaChooseSavedAccountButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
        Icon( imageVector = PhIcons.Regular.SwitchAccount, null, Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text("Choose a saved account")
    }

/*
 * Holds six fixed composable lambdas in one object, each built once. Two are white icons with
 * literal descriptions, one is an icon whose description comes from copyText, and three are row
 * contents pairing a refresh icon with a label.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object `ComposableSingletons$OfflineMediaViewKt` {

    /**
     * The description is a literal string and is not passed through copyText, the same as the
     * close icon below.
     */
    internal val `lambda$1238532458`: @Composable () -> Unit = @Composable {
        androidx.compose.material3.Icon(imageVector = PhIcons.Default.ZoomOutMap, contentDescription = "Reset zoom", tint = Color.White)
    }

    internal val `lambda$-1979165809`: @Composable () -> Unit = @Composable {
        androidx.compose.material3.Icon(imageVector = PhIcons.Default.Close, contentDescription = "Close", tint = Color.White)
    }

    /**
     * The icon has no description, so accessibility services read only the label beside it.
     */
    internal val `lambda$199871669`: @Composable (RowScope.() -> Unit) = @Composable {
        androidx.compose.material3.Icon(imageVector = PhIcons.Default.Refresh, contentDescription = null)
        androidx.compose.material3.Text(text = copyText("Load photo"))
    }

    /**
     * This is the only icon here whose description goes through copyText.
     */
    internal val `lambda$-554614592`: @Composable () -> Unit = @Composable {
        androidx.compose.material3.Icon(imageVector = PhIcons.Default.PlayArrow, contentDescription = copyText("Play video"))
    }

    /**
     * This shows the same icon and label as the next value, but each is kept as its own instance.
     */
    internal val `lambda$377386951`: @Composable (RowScope.() -> Unit) = @Composable {
        androidx.compose.material3.Icon(imageVector = PhIcons.Default.Refresh, contentDescription = null)
        androidx.compose.material3.Text(text = copyText("Retry video"))
    }

    internal val `lambda$-1343595103`: @Composable (RowScope.() -> Unit) = @Composable {
        androidx.compose.material3.Icon(imageVector = PhIcons.Default.Refresh, contentDescription = null)
        androidx.compose.material3.Text(text = copyText("Retry video"))
    }
}

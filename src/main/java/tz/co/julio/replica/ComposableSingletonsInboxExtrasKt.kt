/*
 * Keeps inbox UI content lambdas that capture no state as single shared instances, so callers can
 * reuse one object instead of allocating a lambda on each recomposition. Labels pass fixed strings
 * through copyText, and icons are drawn at 16 dp.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Composable lambdas of InboxExtras.kt that capture no state, kept as shared singletons.
internal object `ComposableSingletons$InboxExtrasKt` {

    internal val `lambda$_1862863263`: @Composable () -> Unit = {
        Text(copyText("All folders"))
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    internal val `lambda$1325369667`: @Composable () -> Unit = {
        Icon(PhIcons.Default.Folder, null, Modifier.size(16.dp))
    }

    internal val `lambda$_766132315`: @Composable () -> Unit = {
        Icon(PhIcons.Default.Bookmark, null, Modifier.size(16.dp))
    }

    internal val `lambda$_941135671`: @Composable () -> Unit = {
        Text(copyText("Search messages"))
    }

    internal val `lambda$1632326284`: @Composable () -> Unit = {
        Icon(PhIcons.AutoMirrored.Filled.ManageSearch, null, Modifier.size(16.dp))
    }

    /**
     * The RowScope receiver matches the content slot of Material buttons.
     */
    internal val `lambda$_75741113`: @Composable RowScope.() -> Unit = {
        Text(copyText("Retry"))
    }

    /**
     * The LazyItemScope receiver lets this be emitted directly as a list item.
     */
    internal val `lambda$_597934993`: @Composable LazyItemScope.() -> Unit = {
        Text(
            copyText("No matching messages."),
            modifier = Modifier.padding(vertical = 24.dp),
        )
    }

    /**
     * Without a progress value the bar is indeterminate and animates continuously.
     */
    internal val `lambda$559283032`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

/*
 * Holds three fixed composable lambdas in one object, each built once and reused wherever it is
 * passed as content. Two fill a row with an icon and a label, and one fills a lazy-list item.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$OfficialUpdatesKt` {

    /**
     * Size comes before padding, so the 4dp start inset is taken from inside the 16dp box and
     * spaces the trailing icon from the label.
     */
    internal val `lambda$-1402768255`: @Composable (RowScope.() -> Unit) = @Composable {
        androidx.compose.material3.Text(text = copyText("Learn more"))
        androidx.compose.material3.Icon(
            imageVector = PhIcons.Default.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(16.dp).padding(start = 4.dp)
        )
    }

    /**
     * The icon leads, then an 8dp gap, then the label; with a null description, the label carries
     * the meaning for accessibility.
     */
    internal val `lambda$1019008238`: @Composable (RowScope.() -> Unit) = @Composable {
        androidx.compose.material3.Icon(
            imageVector = PhIcons.Default.SystemUpdate,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(8.dp))
        androidx.compose.material3.Text(text = copyText("Update"))
    }

    /**
     * The text is padded 24dp above and below inside the list item.
     */
    internal val `lambda$-1680041767`: @Composable (LazyItemScope.() -> Unit) = @Composable {
        androidx.compose.material3.Text(text = copyText("No updates yet."), modifier = Modifier.padding(vertical = 24.dp))
    }
}

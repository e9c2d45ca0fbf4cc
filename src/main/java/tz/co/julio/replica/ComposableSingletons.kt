package tz.co.julio.replica

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas of the premium expression screen that capture nothing, held once
 * so they are not recreated on every recomposition.
 */
internal object `ComposableSingletons$PremiumExpressionKt` {

    // Indeterminate loading bar shown as a list item
    internal val `lambda$1889828704`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth()
        )
    }

    // Content of the custom gradient button
    internal val `lambda$919935913`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = PhIcons.Regular.palette,
            contentDescription = null,
        )
        // Spacing
        Spacer(modifier = Modifier.width(8.dp))
        // Text description
        Text(text = "Create a custom gradient")
    }

    /**
     * Sticker name label with no receiver, so it fits a plain composable slot rather than Row
     * content.
     */
    internal val `lambda$_1177189773`: @Composable () -> Unit = {
        Text(copyText("Sticker name"))
    }

    /**
     * Add-to-pack label, declared with a RowScope receiver so it can fill Row content.
     */
    internal val `lambda$490336387`: @Composable RowScope.() -> Unit = {
        Text(copyText("Add to pack"))
    }

    /**
     * This icon stands alone with no text beside it, so it carries its own content description for
     * screen readers. The icons in the other lambdas sit next to text and pass null.
     */
    internal val `lambda$1015791075`: @Composable () -> Unit = {
        Icon(
            imageVector = PhIcons.Default.close,
            contentDescription = "Remove sticker",
        )
    }

    // Content of the save button
    internal val `lambda$1563280684`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = PhIcons.Default.check,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = copyText("Save choices"))
    }
}

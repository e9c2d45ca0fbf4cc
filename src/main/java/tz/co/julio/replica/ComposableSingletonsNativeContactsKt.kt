/*
 * Holds fixed Compose content for the native contacts screen as vals on a singleton object, so
 * each lambda is built once and callers reuse the same instance on every recomposition. RowScope
 * lambdas fill button or row slots, LazyItemScope fills a lazy list item, and the plain ones fill
 * icon, placeholder or text slots. None of them reads or shares state. Most labels pass through
 * copyText, but a few strings reach Text directly.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas for the native contacts screen.
 */
object `ComposableSingletons$NativeContactsKt` {
    /**
     * This icon has no text beside it in the lambda, so it carries its own content description.
     */
    internal val refreshIconLambda: @Composable () -> Unit = {
        Icon(PhIcons.Default.Refresh, "Refresh contacts")
    }

    /**
     * The icon's description is null because the Text in the same row labels it, and the 8dp
     * spacer keeps icon and label apart.
     */
    internal val allowContactsLambda: @Composable RowScope.() -> Unit = {
        Icon(PhIcons.Default.Contacts, null)
        Spacer(Modifier.width(8.dp))
        Text(copyText("Allow contacts"))
    }

    internal val searchPlaceholderLambda: @Composable () -> Unit = {
        Text(copyText("Search name or number"))
    }

    internal val searchIconLambda: @Composable () -> Unit = {
        Icon(PhIcons.Default.Search, null)
    }

    /**
     * Styled as a primary-coloured labelLarge header with vertical padding, unlike the other
     * labels.
     */
    internal val ciaoItemLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "On Ciao",
            modifier = Modifier.padding(vertical = 10.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
    }

    internal val closeLambda: @Composable RowScope.() -> Unit = {
        Text(copyText("Close"))
    }

    internal val chatIconLambda: @Composable () -> Unit = {
        Icon(PhIcons.Default.Chat, null)
    }

    /**
     * Follows the same icon, spacer and label layout as the contacts button, but with a raw
     * string.
     */
    internal val ciaoMessageLambda: @Composable RowScope.() -> Unit = {
        Icon(PhIcons.Default.Wifi, null)
        Spacer(Modifier.width(8.dp))
        Text("Ciao message")
    }

    internal val textViaSimLambda: @Composable RowScope.() -> Unit = {
        Icon(PhIcons.Default.Sms, null)
        Spacer(Modifier.width(8.dp))
        Text(copyText("Text via SIM"))
    }

    internal val inviteLambda: @Composable RowScope.() -> Unit = {
        Icon(PhIcons.Default.Share, null)
        Spacer(Modifier.width(8.dp))
        Text(copyText("Invite to Ciao"))
    }

    /**
     * Text-only content, with no icon or spacer.
     */
    internal val whatsAppLambda: @Composable RowScope.() -> Unit = {
        Text("WhatsApp")
    }

    internal val smsLambda: @Composable RowScope.() -> Unit = {
        Text("SMS")
    }

    internal val personAddIconLambda: @Composable () -> Unit = {
        Icon(PhIcons.Default.PersonAdd, null)
    }

    internal val chooseShareTextLambda: @Composable () -> Unit = {
        Text(copyText("Choose how to share Ciao."))
    }
}

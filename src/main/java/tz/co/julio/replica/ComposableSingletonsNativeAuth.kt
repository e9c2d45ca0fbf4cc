/*
 * Ready-made composable content for the authentication screen: label rows for text buttons and a
 * welcome banner. Each lambda is stored as a value, so it is built once and can be passed to a
 * button or to AnimatedVisibility as its content slot. All visible text goes through copyText,
 * except the language label.
 */
package tz.co.julio.replica

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * An object is initialised once, so every caller shares the same lambda instances instead of
 * getting a new lambda on each recomposition.
 */
internal object `ComposableSingletons$NativeAuthKt` {

    /**
     * The RowScope receiver means this runs inside a Row, such as a button's content, so its
     * children line up horizontally.
     */
    internal val `lambda$1175716433`: @Composable RowScope.() -> Unit = {

        Text(copyText("Forgot password?"))


    }

    /**
     * The icon has a null content description, so only the Text label is announced by
     * accessibility services.
     */
    internal val `lambda$2071947603`: @Composable RowScope.() -> Unit = {

        Icon(PhIcons.Default.ArrowBack, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))

        Text(copyText("Back"))


    }

    internal val `lambda$-1326788523`: @Composable RowScope.() -> Unit = {

        Icon(PhIcons.Default.MarkEmailRead, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))

        Text(copyText("Resend verification email"))


    }

    /**
     * Looks up the label for UiLanguages.current in UiLanguages.options. If that key has no entry,
     * it shows an empty string, so only the icon is visible.
     */
    internal val `lambda$1658559632`: @Composable RowScope.() -> Unit = {

        Icon(PhIcons.Default.Language, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))

        Text(UiLanguages.options[UiLanguages.current] ?: "")


    }

    /**
     * Clip runs before background so the gradient gets the rounded corners. Padding comes after
     * background so the gradient also fills the padded area.
     */
    internal val `lambda$1335933926`: @Composable AnimatedVisibilityScope.() -> Unit = {

        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(
                    Brush.linearGradient(
                        listOf(
                            MaterialTheme.colorScheme.primaryContainer,
                            MaterialTheme.colorScheme.secondaryContainer
                        )
                    )
                )
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically

        ) {

            // The sticker sits on the left, 10dp from the text column, and both are centred
            // vertically.
            AuthWelcomeSticker()

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // A semibold headline sits above a bodySmall subtitle.
                Text(
                    copyText("Your people. Your space."),
                    fontWeight = FontWeight.SemiBold
                )

                Text(
                    copyText("Messages, calls and shared moments."),

                    style = MaterialTheme.typography.bodySmall
                )
            }

        }


    }
}

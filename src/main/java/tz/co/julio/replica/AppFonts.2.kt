/*
 * Maps an app-font key to a Compose FontFamily, builds a Material3 Typography that carries that
 * family on every text style, and draws a font picker. appTypography resolves the family once
 * through appFontFamily and copies each of the fifteen default styles with it. The picker reads
 * AppFonts.current to mark the selected option and calls AppFonts.choose with an option's key when
 * it is tapped. For the manrope and outfit keys it also offers a dialog that loads the license
 * text from assets on a background dispatcher.
 */
package tz.co.julio.replica

import android.content.Context
import android.graphics.Typeface
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The Compose font family for an app-font key. */
fun appFontFamily(id: String): FontFamily = when (AppFonts.normalize(id)) {
    "manrope" -> FontFamily(Font(R.font.manrope))
    "outfit" -> FontFamily(Font(R.font.outfit))
    "rounded" -> FontFamily(Typeface.create("sans-serif-rounded", Typeface.NORMAL))
    "mono" -> FontFamily.Monospace
    "serif" -> FontFamily.Serif
    else -> FontFamily.Default
}

/** Default Material3 typography re-pointed at [id]'s font. */
fun appTypography(id: String): Typography {
    // The family is resolved once and shared by all fifteen copied styles; a key that matches no
    // branch falls through to FontFamily.Default.
    val family = appFontFamily(id)
    // A fresh default Typography supplies the sizes, weights and line heights, and copy changes
    // only fontFamily, so every other metric stays at the Material3 default.
    val base = Typography()
    return Typography(
        displayLarge = base.displayLarge.copy(fontFamily = family),
        displayMedium = base.displayMedium.copy(fontFamily = family),
        displaySmall = base.displaySmall.copy(fontFamily = family),
        headlineLarge = base.headlineLarge.copy(fontFamily = family),
        headlineMedium = base.headlineMedium.copy(fontFamily = family),
        headlineSmall = base.headlineSmall.copy(fontFamily = family),
        titleLarge = base.titleLarge.copy(fontFamily = family),
        titleMedium = base.titleMedium.copy(fontFamily = family),
        titleSmall = base.titleSmall.copy(fontFamily = family),
        bodyLarge = base.bodyLarge.copy(fontFamily = family),
        bodyMedium = base.bodyMedium.copy(fontFamily = family),
        bodySmall = base.bodySmall.copy(fontFamily = family),
        labelLarge = base.labelLarge.copy(fontFamily = family),
        labelMedium = base.labelMedium.copy(fontFamily = family),
        labelSmall = base.labelSmall.copy(fontFamily = family),
    )
}

/**
 * The font picker. Each option renders its own sample in that typeface.
 */
@Composable
fun FontStyles(context: Context) {
    // This flag controls whether the license dialog is shown; it is kept with remember, not
    // rememberSaveable, so it does not survive a configuration change.
    var license by remember { mutableStateOf(false) }
    Text("Choose Ciao's font", style = MaterialTheme.typography.titleMedium)
    Text(
        "Applies throughout Ciao on this phone, including chats and SMS. All fonts " +
            "work offline. Posted Moment typefaces keep their author's styling.",
        style = MaterialTheme.typography.bodySmall,
    )
    // Each card passes its own option key to appFontFamily, so both the option name and the sample
    // sentence render in the typeface being offered.
    AppFonts.options.forEach { (key, name) ->
        OutlinedCard(
            modifier = Modifier.fillMaxWidth().clickable { AppFonts.choose(context, key) },
        ) {
            // The whole card and the radio button both call AppFonts.choose with the same key, and
            // the selected mark comes only from comparing AppFonts.current with that key.
            ListItem(
                headlineContent = { Text(name, fontFamily = appFontFamily(key)) },
                supportingContent = {
                    Text(
                        "Conversations, beautifully connected.",
                        fontFamily = appFontFamily(key),
                    )
                },
                trailingContent = {
                    RadioButton(
                        selected = AppFonts.current == key,
                        onClick = { AppFonts.choose(context, key) },
                    )
                },
            )
        }
    }
    // Bundled fonts carry the SIL Open Font License; its text is read from assets/licenses/.
    if (AppFonts.current in setOf("manrope", "outfit")) {
        TextButton(onClick = { license = true }) { Text("Font licenses (OFL)") }
    }
    // The dialog is composed only while the flag is true; both dismissing it and pressing Done set
    // the flag back to false.
    if (license) {
        // produceState is keyed on AppFonts.current, so the loader restarts if the key changes,
        // and the placeholder text shows until the read completes.
        val text by produceState("Loading license…", AppFonts.current) {
            // The asset read runs on Dispatchers.IO so it stays off the main thread, and its
            // result becomes the produced state value.
            value = withContext(Dispatchers.IO) {
                // The asset path is built from the current key, so "outfit" opens
                // licenses/outfit-OFL.txt; use closes the reader once the text has been read.
                context.assets.open("licenses/${AppFonts.current}-OFL.txt")
                    .bufferedReader().use { it.readText() }
            }
        }
        // The license text sits in a vertically scrolling Text capped at 400dp, so a long license
        // fits inside the dialog.
        AlertDialog(
            onDismissRequest = { license = false },
            confirmButton = { TextButton(onClick = { license = false }) { Text("Done") } },
            title = { Text("Open Font License") },
            text = {
                Text(
                    text,
                    modifier = Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
                    style = MaterialTheme.typography.bodySmall,
                )
            },
        )
    }
}

/*
 * Looks up copy for the current UI language and fills each "{name}" placeholder in argument order;
 * placeholders without a matching pair stay as written.
 */
package tz.co.julio.replica

import androidx.compose.runtime.Composable

@Composable
fun copyText(label: String): String = UiCopy.text(UiLanguages.current, label)

@Composable
fun formatCopy(label: String, vararg values: Pair<String, Any>): String {
    var text = copyText(label)
    values.forEach { (name, value) -> text = text.replace("{$name}", value.toString()) }
    return text
}

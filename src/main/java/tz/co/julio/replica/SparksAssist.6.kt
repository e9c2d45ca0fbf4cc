/*
 * Draws the body of an assistant answer card from a result JSON object and caller-held state. Each
 * optional section (verification note, incomplete warning, sources, working) appears only when its
 * key in the result calls for it. The working panel's open or closed state lives in a MutableState
 * owned by the caller, so it survives recomposition. Copying and inserting are handed back to the
 * caller through lambdas.
 */
package tz.co.julio.replica

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Content of the answer card: heading, answer, checks, sources, optional working and the actions.
@Composable
private fun assistAnswerCardContent(
    result: JSONObject,
    working: MutableState<Boolean>,
    math: Boolean,
    answerText: String,
    copy: () -> Unit,
    insert: (() -> Unit)?
) {
    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The math flag alone chooses both the icon and the heading text.
            Icon(if (math) PhIcons.Regular.GridView else PhIcons.Regular.Sparkle, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            Text(if (math) "Maths answer" else "Ciao Assist", style = MaterialTheme.typography.labelLarge)
        }
        SelectionContainer { Text(assistAnnotated(answerText, result, MaterialTheme.colorScheme.primary), style = MaterialTheme.typography.bodyLarge) }
        // Only the exact string "substitution-passed" shows this note; any other value, or no
        // value, shows nothing.
        if (result.optString("verification") == "substitution-passed") Text("Checked by substitution into the equations", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        if (result.optBoolean("incomplete")) Text("Incomplete answer. Ask a follow-up to continue; do not treat this as a finished solution.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        // The fallback number counts only the sources kept by the filter, so if the first source
        // is dropped, an unnumbered second source is shown as [1].
        result.optJSONArray("sources")?.objects()?.filter { assistSafeSource(it.optString("url")) }.orEmpty().forEachIndexed { index, source ->
            Text(assistAnnotated("[${source.optInt("number", index + 1)}] ${source.optString("title")}", result, MaterialTheme.colorScheme.primary), style = MaterialTheme.typography.bodySmall)
        }
        // A matrix key shows the toggle even when its array is empty, but a steps array needs at
        // least one entry.
        if(result.optJSONArray("steps")?.length()?.let{it>0}==true||result.optJSONArray("matrix")!=null){
            // Flipping the shared state triggers recomposition, which shows or hides the block
            // below.
            TextButton(onClick={working.value=!working.value}){Text(if(working.value)"Hide working" else "Show working")}
            if(working.value){result.optJSONArray("steps")?.let{steps->for(index in 0 until steps.length())Text("${index+1}. ${assistReadable(steps.optString(index))}",style=MaterialTheme.typography.bodySmall)}
                result.optJSONArray("matrix")?.let{matrix->Text("Reduced augmented matrix",style=MaterialTheme.typography.labelLarge);Text((0 until matrix.length()).joinToString("\n"){row->val values=matrix.optJSONArray(row)
                    // The last column gets a "| " prefix to mark the augmented part, so the row
                    // [1, 0, 2] reads "1   0   | 2". A row that is not an array prints as an empty
                    // line. Monospace keeps the columns aligned, and horizontal scrolling lets
                    // wide rows be read in full.
                    if(values==null)""else (0 until values.length()).joinToString("   ") { column -> "${if(column==values.length()-1)"| "else""}${values.optString(column)}" }},fontFamily=FontFamily.Monospace,style=MaterialTheme.typography.bodySmall,modifier=Modifier.horizontalScroll(rememberScrollState()))}}
        }
        // Copy is always offered, while Insert appears only when the caller passes an insert
        // action.
        Row(horizontalArrangement=Arrangement.spacedBy(10.dp),verticalAlignment=Alignment.Top){OutlinedButton(copy){Text("Copy")};if(insert!=null)Button(insert){Text("Insert")}}
    }
}

/*
 * Shows a bottom sheet for editing one expression feature's settings and saves them with a
 * revision check. Loading fills the state holders from the cached copy first, then from the
 * server. Each keystroke replaces the form with an edited copy. Save hands every holder to
 * sendExpression, which writes the result or error back into them and always clears the saving
 * flag.
 */
package tz.co.julio.replica

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * An expression extra's choices (sparkAction's "expression:<id>"): the stored ones first, then the
 * server's, each a field; Save sends them with the revision they were loaded at.
 */
@Composable
internal fun ExpressionSheet(model: InboxModel, feature: String, dismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Stickers are kept apart from the form fields and are sent only for sticker-studio.
    val stickers = remember { mutableStateOf(listOf<JSONObject>()) }
    val form = remember { mutableStateOf(JSONObject()) }
    // The whole loaded response; its revision goes out with Save, and while it is null Save stays
    // disabled.
    val expression = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Reruns when feature changes; cached data renders first and the fetched data then replaces
    // it.
    LaunchedEffect(feature) {
        fun show(data: JSONObject) {
            val values = data.optJSONObject("extras")?.optJSONObject(feature) ?: JSONObject()
            expression.value = data
            // Copying through toString gives the form its own object, so edits never touch
            // expression, and removing enabled and stickers keeps them out of the editable fields.
            form.value = JSONObject(values.toString()).apply { remove("enabled"); remove("stickers") }
            stickers.value = values.optJSONArray("stickers")?.objects().orEmpty()
        }
        model.readCachedExpression(model.app.session.userId)?.let(::show)
        // Cancellation is rethrown so that leaving stops the effect; any other failure becomes a
        // message and leaves the cached data shown.
        try { show(model.api.call("sparks/expression")) } catch (expected: CancellationException) { throw expected } catch (expected: Exception) { error.value = userMessage(expected) }
    }
    StableBottomSheet(dismiss) {
        LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { Text(copyText("Customise") + " · " + feature, style = MaterialTheme.typography.titleLarge) }
            // The placeholder shows only while neither data nor an error has arrived.
            if (expression.value == null && error.value == null) item(content = `ComposableSingletons$PremiumExpressionKt`.`lambda$1889828704`)
            // One field per form key; an edit stores a fresh copy with the new value, so the state
            // change triggers recomposition.
            items(form.value.keys().asSequence().toList()) { key ->
                OutlinedTextField(form.value.optString(key), { form.value = JSONObject(form.value.toString()).put(key, it) }, Modifier.fillMaxWidth(), label = { Text(key) })
            }
            error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            item {
                // saving is set before launching, which disables the button so a second tap cannot
                // start another send.
                Button({ saving.value = true; scope.launch { sendExpression(feature, model, dismiss, stickers, form, expression, error, saving) } }, Modifier.fillMaxWidth(),
                    enabled = !saving.value && expression.value != null, content = `ComposableSingletons$PremiumExpressionKt`.`lambda$1563280684`)
            }
        }
    }
}

private suspend fun sendExpression(feature: String, model: InboxModel, onComplete: () -> Unit,
                                   stickers: MutableState<List<JSONObject>>, form: MutableState<JSONObject>,
                                   expression: MutableState<JSONObject?>, error: MutableState<String?>,
                                   saving: MutableState<Boolean>) {
    try {
        // sticker-studio sends only the held sticker list; every other feature sends the form
        // fields.
        val values = if (feature == "sticker-studio") json("stickers" to JSONArray(stickers.value)) else form.value
        val data = model.api.call("sparks/expression", "PUT", json(
            "feature" to feature,
            "revision" to expression.value!!.optInt("revision"),
            "values" to values
        )) as JSONObject
        // On success the extras are installed, the response becomes the new base revision, and the
        // sheet closes.
        model.installExtras(data); expression.value = data; error.value = null; onComplete()
    } catch (expected: CancellationException) { throw expected } catch (expected: Exception) {
        error.value = userMessage(expected)
        // A revision conflict means the stored choices changed; fetch the current ones
        if (expected is ApiFailure && expected.status == 409) {
            // The refetch replaces expression, so the next Save carries the current revision while
            // the form keeps the user's edits; if it fails, its message replaces the conflict
            // message.
            try { expression.value = model.api.call("sparks/expression") as JSONObject } catch (secondary: CancellationException) { throw secondary } catch (secondary: Exception) { error.value = "Reload your choices when connected, then retry." }
        }
    } finally { saving.value = false }
}

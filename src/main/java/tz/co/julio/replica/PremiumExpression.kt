package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

private suspend fun sendExpression(feature: String, model: InboxModel, onComplete: () -> Unit,
                                   stickers: MutableState<List<JSONObject>>, form: MutableState<JSONObject>,
                                   expression: MutableState<JSONObject?>, error: MutableState<String?>,
                                   saving: MutableState<Boolean>) {
    // saving is cleared on every outcome, cancellation included.
    try {
        val values = if (feature == "sticker-studio") json("stickers" to JSONArray(stickers.value)) else form.value
        // The stored revision goes along so a stale save fails with 409. The expression must
        // already be loaded.
        val data = model.api.call("sparks/expression", "PUT", json(
            "feature" to feature,
            "revision" to expression.value!!.optInt("revision"),
            "values" to values
        )) as JSONObject
        model.installExtras(data); expression.value = data; error.value = null; onComplete()
    } catch (expected: CancellationException) { throw expected } catch (expected: Exception) {
        error.value = userMessage(expected)
        // A revision conflict means the stored choices changed; fetch the current ones
        if (expected is ApiFailure && expected.status == 409) {
            // If the reload also fails, its message replaces the conflict one.
            try { expression.value = model.api.call("sparks/expression") as JSONObject } catch (secondary: CancellationException) { throw secondary } catch (secondary: Exception) { error.value = "Reload your choices when connected, then retry." }
        }
    } finally { saving.value = false }
}

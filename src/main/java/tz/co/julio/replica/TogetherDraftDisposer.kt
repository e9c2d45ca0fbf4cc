/*
 * Saves the plan form's fields as a JSON draft when the effect ends, but only once loaded and not
 * yet submitted.
 */
package tz.co.julio.replica

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class TogetherDraftDisposer(
    private val model: InboxModel,
    private val draftKey: String,
    private val owner: Int,
    private val loaded: MutableState<Boolean>,
    private val consumed: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val text: MutableState<String>,
    private val due: MutableState<String>,
    private val kind: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        // Both flags must hold: before loading, the fields may not hold the stored draft yet, and
        // after submission, saving would bring back the draft the submit path cleared.
        if (loaded.value && !consumed.value) model.app.drafts.save(draftKey, owner, json("title" to title.value, "text" to text.value, "due" to due.value, "kind" to kind.value).toString())
    }
}

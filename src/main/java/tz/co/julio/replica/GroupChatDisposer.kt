/*
 * When the effect is disposed, marks the group's chat as no longer visible on the model.
 */
package tz.co.julio.replica

import androidx.compose.runtime.DisposableEffectResult

internal class GroupChatDisposer(private val model: InboxModel, private val group: String) : DisposableEffectResult {
    override fun dispose() {
        model.groupChatVisibility(group, false)
    }
}

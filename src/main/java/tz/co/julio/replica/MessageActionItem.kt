/*
 * Binds an action id to a label, icon and callback; destructive defaults false.
 */
package tz.co.julio.replica

import androidx.compose.ui.graphics.vector.ImageVector

data class MessageActionItem(
    val id: MessageActionId,
    val label: String,
    val icon: ImageVector,
    val execute: () -> Unit,
    val destructive: Boolean = false
)

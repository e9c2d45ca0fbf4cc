/*
 * Returns a callback that records the picked sticker id, then sets the stickers flag to false.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState

fun StickerChoiceAction(id: String, stickerState: MutableState<String?>, stickersState: MutableState<Boolean>): () -> Unit =
    object : () -> Unit {
        override fun invoke() {
            stickerState.value = id
            stickersState.value = false
        }

    }

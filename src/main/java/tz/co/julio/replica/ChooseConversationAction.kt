/*
 * Builds a callback that, when run, stores the given conversation in the shared chosen state.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun ChooseConversationAction(conversation: JSONObject, chosenState: MutableState<JSONObject?>): () -> Unit =
    object : () -> Unit {
        override fun invoke() {
            chosenState.value = conversation
        }

    }

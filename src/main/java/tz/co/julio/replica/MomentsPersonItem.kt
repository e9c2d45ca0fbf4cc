/*
 * Draws one person's moments entry by giving MomentPerson the current seen set and a remembered
 * callback that passes this person's updates to momentsFeedAction with the shared feed and viewer
 * states.
 */
package tz.co.julio.replica

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class MomentsPersonItem(
    private val updates: List<JSONObject>,
    private val model: InboxModel,
    private val feed: MutableState<List<JSONObject>>,
    private val seen: MutableState<Set<String>>,
    private val viewer: MutableState<List<JSONObject>>
) {
    @Composable
    operator fun invoke() {
        // Reading seen.value during composition makes this item recompose whenever seen changes.
        val momentsSeen = seen.value
        // The callback is rebuilt only when feed or updates change, because viewer is not a key.
        val onOpen =
            remember(
                feed,
                updates,
            ) {
                 {
                    momentsFeedAction(
                        updates = updates,
                        feed = feed,
                        viewer = viewer,
                    )
                }
            }

        MomentPerson(
            updates = updates,
            model = model,
            seen = momentsSeen,
            onOpen = onOpen,
        )
    }
}

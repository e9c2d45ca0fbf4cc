package tz.co.julio.replica

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class MomentsFeedLambda(
    private val updates: List<JSONObject>,
    private val model: InboxModel,
    private val feedDelegate: MutableState<List<JSONObject>>,
    private val seenDelegate: MutableState<Set<String>>,
    private val viewerDelegate: MutableState<List<JSONObject>>
) {
    @Composable
    operator fun invoke() {
        // Reading the state during composition makes this recompose whenever the seen set changes.
        val momentsSeen = seenDelegate.value
        // The callback is rebuilt only when the feed state or updates change, so other
        // recompositions pass MomentPerson the same instance.
        val onOpen =
            remember(
                feedDelegate,
                updates,
            ) {
                 {
                    momentsFeedAction(
                        updates = updates,
                        feed = feedDelegate,
                        viewer = viewerDelegate,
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

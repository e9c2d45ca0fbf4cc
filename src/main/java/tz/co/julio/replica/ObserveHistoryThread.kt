/*
 * Streams a thread's stored history into the model's message list. Each emission is ignored unless
 * the same user and token are signed in, this thread is still the active one, and the app is
 * unlocked. Fading messages are kept across refreshes.
 */
package tz.co.julio.replica

import kotlinx.coroutines.flow.update

internal suspend fun observeHistoryThread(
    model: InboxModel,
    id: String,
    owner: Int,
    credential: String,
    pair: Pair<Long, Int>
) {
    val (before, limit) = pair
    model.app.history.observeThread(id, owner, limit, before).collect { saved ->
        if (saved == null
            || model.app.session.userId != owner
            || model.app.session.token != credential
            || model.mutable.value.active != id
            || model.mutable.value.appLocked
        ) {
            return@collect
        }
        // Unexpired fading messages already in state survive even if storage lacks them. Expiry is
        // checked against server time, which is the local clock plus the offset.
        val temporary = model.mutable.value.messages.filter {
            it.optJSONObject("fade") != null &&
                !fadeExpired(it, System.currentTimeMillis() + model.api.serverClockOffset)
        }
        // distinctBy keeps the first entry for each id, so saved copies win over in-memory
        // temporaries. The merged list is then ordered by sequence.
        model.mutable.update {
            it.copy(
                messages = (saved.optJSONArray("messages")?.objects()
                    .orEmpty() + temporary)
                    .distinctBy { value -> value.optInt("id") }
                    .sortedBy { value -> value.optLong("sequence") }
            )
        }
    }
}

package tz.co.julio.replica

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Tracks unseen Moments and Feed counts for the signed-in user. The last
// opened Feed position is kept in offline history and sent as feed_after.
class UpdateCounts(private val inbox: InboxModel, private val scope: CoroutineScope) {
  private val mutable = MutableStateFlow(UpdateCountsState()); val state = mutable.asStateFlow(); private var requested: Job? = null; private var saving: Job? = null; private val persistence = Mutex(); @Volatile private var owner = 0; @Volatile private var credential: String? = null; @Volatile private var feedAfter = 0; private var generation = 0
  init {
    scope.launch { inbox.state.map { Triple(it.user?.optInt("id") ?: 0, inbox.app.session.token, it.appLocked) }.distinctUntilChanged().collect { (user, token, locked) ->
      requested?.cancel(); saving?.cancel(); generation += 1; mutable.value = UpdateCountsState(); owner = user; credential = token; feedAfter = 0
      if (user <= 0 || token == null || locked) return@collect
      val saved = withContext(Dispatchers.IO) { inbox.app.history.read("feed-opened", user) }
      if (current(user, token)) { feedAfter = advanceFeedSeen(feedAfter, saved?.optInt("after", 0) ?: 0); refresh() }
    } }
  }
  private fun current(user: Int = owner, token: String? = credential) = user > 0 && token != null && inbox.app.session.userId == user && inbox.app.session.token == token && !inbox.app.session.clientLocked && !inbox.state.value.appLocked
  fun refresh() { if (!current() || !inbox.app.foreground) return; requested?.cancel(); val user = owner; val token = credential; val version = ++generation; requested = scope.launch {
    delay(250)
    val response = try { inbox.api.call("updates/counts?feed_after=$feedAfter", token = token) } catch (error: CancellationException) { throw error } catch (_: Exception) { return@launch }
    try { if (!current(user, token) || generation != version) return@launch; mutable.value = UpdateCountsState(response.optInt("moments").coerceAtLeast(0), response.optInt("feed").coerceAtLeast(0)) }
    catch (error: CancellationException) { throw error } catch (_: Exception) {}
  } }
  fun feedOpened(latest: Int) {
    if (!current() || latest <= feedAfter) return; feedAfter = advanceFeedSeen(feedAfter, latest); mutable.value = mutable.value.copy(feed = 0); val user = owner; val token = credential; saving?.cancel(); saving = scope.launch(Dispatchers.IO) { persistence.withLock { if (current(user, token)) inbox.app.history.save("feed-opened", json("after" to feedAfter), user) } }; refresh()
  }
}

/*
 * Keeps a Pusher-protocol WebSocket open while started, reading host, key and channel from the
 * API's realtime config, authorizing a private account channel plus an optional room channel, and
 * turning server events into calls to refresh, incoming or stop. Each connect attempt is stamped
 * with a generation number, and every callback checks its captured attempt and socket against
 * current state, so callbacks from replaced sockets do nothing. Socket failures, closes and
 * handler errors go through recover, which drops the socket and schedules a reconnect with
 * backoff. Call start to begin and stop to tear down; room may be called at any time.
 */
package tz.co.julio.replica

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** Pusher-protocol realtime connection with authenticated channel subscriptions and event hints. */
class RealtimeClient(private val api: ReplicaApi, private val scope: CoroutineScope, private val refresh: () -> Unit, private val incoming: (JSONObject) -> Unit = {}) {
    private var active = false
    private var socket: WebSocket? = null
    private var retry: Job? = null
    private var socketId: String? = null
    // Set true on any subscription_succeeded event and false again by stop or recover.
    var connected = false
        private set
    private var failures = 0
    // Incremented by connect, stop and recover; a callback whose captured attempt no longer
    // matches belongs to a superseded socket.
    private var generation = 0L
    private var room: String? = null
    // Unsubscribes the previous room on the current socket before subscribing the new one; null
    // only unsubscribes. Before a socket id exists the room is just recorded and subscribed after
    // connection_established.
    fun room(id: String?) {
        val previous = room
        room = id
        previous?.let { socket?.send(json("event" to "pusher:unsubscribe", "data" to json("channel" to "private-quick-replica.$it")).toString()) }
        if (id != null) subscribeRoom()
    }
    private fun subscribeRoom() {
        val id = room ?: return
        val sid = socketId ?: return
        val expected = socket
        scope.launch { try {
            val channel = "private-quick-replica.$id"
            val auth = api.call("rooms/$id/realtime/auth", "POST", json("socket_id" to sid, "channel_name" to channel)) as JSONObject
            // Room, socket and socket id may all change while the auth call suspends; sending only
            // if all three still match avoids subscribing a stale room or using an outdated socket
            // id.
            if (room == id && socket === expected && socketId == sid) expected?.send(json("event" to "pusher:subscribe", "data" to json("channel" to channel, "auth" to auth.getString("auth"))).toString())
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // A failed room authorization leaves the room unsubscribed.
        } }
    }
    // Does nothing when already active or when the session has paused connections.
    fun start() { if (!active && !api.session.connectionPaused) { active = true; connect() } }
    // Bumping generation makes pending callbacks of the old socket ignore themselves, since socket
    // is cleared before the close.
    fun stop() { active = false; connected = false; generation++; socketId = null; retry?.cancel(); val old = socket; socket = null; old?.close(1000, "Background") }
    private fun connect() {
        val attempt = ++generation
        scope.launch { runCatching {
            val config = api.call("realtime/config") as JSONObject
            val host = config.optString("host"); val key = config.optString("key"); val port = config.optInt("port", 443)
            // A missing host or key ends the attempt without calling recover, so no retry is
            // scheduled.
            if (host.isBlank() || key.isBlank() || host == "null") return@launch
            val secure = config.optBoolean("tls", true)
            // Non-TLS is allowed only in debug builds; elsewhere the exception reaches onFailure
            // and so recover.
            if (!secure && !BuildConfig.DEBUG) throw IllegalArgumentException("Secure realtime required")
            val url = HttpUrl.Builder().scheme(if (secure) "https" else "http").host(host).port(port).addPathSegment("app").addPathSegment(key)
                .addQueryParameter("protocol", "7").addQueryParameter("client", "replica-android").addQueryParameter("version", "1.0").build()
            // The config call suspends, so stop or a newer attempt may have happened meanwhile;
            // this check avoids opening an orphaned socket.
            if (!active || generation != attempt) return@launch
            socket = api.client.newBuilder().pingInterval(20, TimeUnit.SECONDS).build().newWebSocket(Request.Builder().url(url).build(), object: WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { scope.launch {
                    if (!active || generation != attempt || socket !== webSocket) return@launch
                    val event = runCatching { JSONObject(text) }.getOrNull() ?: return@launch
                    val type = event.optString("event").ifBlank { return@launch }
                    // Unknown event types fall through silently; an exception from a handler on
                    // the current socket forces a reconnect.
                    try {
                        when(type) {
                            "pusher:connection_established" -> scope.launch { runCatching {
                                val payload = JSONObject(event.getString("data"))
                                // Must be set before subscribeRoom, which returns early without a
                                // socket id.
                                socketId = payload.getString("socket_id")
                                subscribeRoom()
                                // A failed account-channel authorization closes the socket with
                                // 1008; the resulting close callback then runs recover.
                                val auth = api.call("realtime/auth", "POST", json("socket_id" to payload.getString("socket_id"), "channel_name" to config.getString("channel"))) as JSONObject
                                if (active && generation == attempt && socket === webSocket) webSocket.send(json("event" to "pusher:subscribe", "data" to json("channel" to config.getString("channel"), "auth" to auth.getString("auth"))).toString())
                            }.onFailure { webSocket.close(1008, "Authorization required") } }
                            "pusher_internal:subscription_succeeded" -> { connected = true; failures = 0; refresh() }
                            "pusher:ping" -> webSocket.send(json("event" to "pusher:pong", "data" to JSONObject()).toString())
                            "conversation.changed" -> { val data = runCatching { if (event.opt("data") is String) JSONObject(event.getString("data")) else event.getJSONObject("data") }.getOrNull(); data?.let(incoming); if(data?.optString("kind") != "typing") refresh() }
                            "communication.call" -> refresh()
                            "moments.changed" -> incoming(json("moments_changed" to true))
                            "quick-replica.state-changed" -> incoming(json("room_changed" to true))
                            "library.changed" -> { val data = runCatching { if (event.opt("data") is String) JSONObject(event.getString("data")) else event.getJSONObject("data") }.getOrNull(); data?.let(incoming) }
                            "personal-post.changed" -> { val data = runCatching { if (event.opt("data") is String) JSONObject(event.getString("data")) else event.getJSONObject("data") }.getOrNull(); data?.let(incoming) }
                            "business.changed" -> { incoming(json("business_changed" to true)); refresh() }
                            "platform.access.revoked" -> { incoming(json("access_revoked" to true)); stop() }
                        }
                    } catch (e: CancellationException) { throw e } catch (e: Exception) { if (active && generation == attempt && socket === webSocket) recover() }
                } }
                // Only the current socket of the current attempt triggers recover; after stop,
                // socket is null so nothing retries.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { scope.launch { if(generation == attempt && socket === webSocket) recover() } }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { scope.launch { if(generation == attempt && socket === webSocket) recover() } }
            })
        }.onFailure { if (it is CancellationException) throw it; if(generation == attempt) recover() } }
    }
    // Delay is 1000 shl min(failures, 4) plus up to 499 ms jitter: failures 0 gives 1000 to 1499
    // ms, 2 gives 4000 to 4499 ms, and from the fifth retry on it stays at 16000 to 16499 ms until
    // subscription_succeeded resets failures. When inactive it only tears down.
    private fun recover() { connected = false; socketId = null; generation++; val old = socket; socket = null; old?.cancel(); if (!active) return; retry?.cancel(); val delayMillis = (1000L shl failures.coerceAtMost(4)) + Random.nextLong(500); failures++; retry = scope.launch { delay(delayMillis); if(active) connect() } }
}

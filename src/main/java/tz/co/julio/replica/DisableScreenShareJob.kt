package tz.co.julio.replica

/** Best-effort request to turn screen sharing off for the room. */
internal class DisableScreenShareJob(private val engine: CallEngine, private val id: String) {
    suspend fun run() {
        // Failures are swallowed; the caller never learns whether sharing stopped.
        runCatching { engine.api.call("rooms/$id/media/screen", "POST", json("enabled" to false)) }
    }
}

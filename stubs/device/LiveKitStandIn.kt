// Stand-in for LiveKit's media server and the WebRTC native libraries behind io.livekit.android, which
// don't load on a JVM: LiveKit.create gives a room that connects to nothing. It takes the local tracks
// (microphone, camera, screen, data) and keeps them, and while connected it asks the media room at the
// server address (the stub's /rtc) who else is in it, reporting them as remote participants with the
// room's participant events. The camera's track switches between the front and back cameras. Tests name
// these shadows in @Config(shadows = LiveKitStandIn.shadows).
package tz.co.julio.replica.stubs.device

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.events.BroadcastEventBus
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishOptions
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantPermission
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livekit.LivekitModels
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(LiveKit::class)
class LiveKitStandIn {
    @Implementation
    fun create(appContext: Context, options: RoomOptions, overrides: LiveKitOverrides): Room = made(Room::class.java)

    companion object {
        val shadows = arrayOf(LiveKitStandIn::class, RoomStandIn::class, ParticipantStandIn::class, LocalParticipantStandIn::class, TrackStandIn::class, LocalAudioTrackStandIn::class, LocalVideoTrackStandIn::class)
        /** The rooms made, newest last, for a test to see what the app published. */
        val rooms = ArrayList<RoomStandIn>()
    }
}

@Implements(Room::class)
class RoomStandIn {
    @RealObject lateinit var real: Room
    private val bus = BroadcastEventBus<RoomEvent>()
    private var state = Room.State.DISCONNECTED
    // Keyed by identity's text: the app reads only the participants.
    private val remote = LinkedHashMap<String, RemoteParticipant>()
    private val local by lazy { made(LocalParticipant::class.java) }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var media: Job? = null

    @Implementation fun getEvents(): EventListenable<RoomEvent> = bus
    @Implementation fun getState(): Room.State = state
    @Implementation fun getLocalParticipant(): LocalParticipant = local
    @Suppress("UNCHECKED_CAST")
    @Implementation fun getRemoteParticipants(): Map<Participant.Identity, RemoteParticipant> = remote as Map<Participant.Identity, RemoteParticipant>

    @Implementation
    suspend fun connect(url: String, token: String, options: ConnectOptions) {
        val address = url.replaceFirst("wss://", "https://").replaceFirst("ws://", "http://") + "?access_token=" + token
        // The first answer comes before connect returns, as a room's join response names who is there.
        val first = withContext(Dispatchers.IO) { participants(address) } ?: error("Could not connect to the media server.")
        LiveKitStandIn.rooms += this
        state = Room.State.CONNECTED
        bus.postEvent(RoomEvent.Connected(real))
        update(first)
        media = scope.launch {
            while (isActive) {
                delay(500)
                val present = withContext(Dispatchers.IO) { runCatching { participants(address) }.getOrNull() } ?: continue
                update(present)
            }
        }
    }

    private fun participants(address: String): List<JSONObject>? = client.newCall(Request.Builder().url(address).build()).execute().use { response ->
        if (!response.isSuccessful) return null
        JSONObject(response.body!!.string()).getJSONArray("participants").let { list -> List(list.length()) { list.getJSONObject(it) } }
    }

    private suspend fun update(present: List<JSONObject>) {
        val identities = present.map { it.getString("identity") }
        remote.keys.filter { it !in identities }.forEach { gone -> remote.remove(gone)?.let { bus.postEvent(RoomEvent.ParticipantDisconnected(real, it)) } }
        present.filter { it.getString("identity") !in remote }.forEach { row ->
            val participant = made(RemoteParticipant::class.java)
            ParticipantStandIn.rows[participant] = row
            remote[row.getString("identity")] = participant
            bus.postEvent(RoomEvent.ParticipantConnected(real, participant))
        }
    }

    @Implementation
    fun disconnect() {
        media?.cancel()
        state = Room.State.DISCONNECTED
        remote.clear()
    }

    @Implementation fun release() = disconnect()

    companion object {
        private val client = OkHttpClient()
    }
}

@Implements(Participant::class)
open class ParticipantStandIn {
    @RealObject lateinit var real: Participant
    private val row get() = rows[real] ?: JSONObject()

    @Implementation @JvmName("getIdentity-4WamZwg") fun identity(): String? = row.optString("identity").ifEmpty { null }
    @Implementation @JvmName("getSid-Iza8KQI") fun sid(): String = row.optString("sid", "PA_local")
    @Implementation fun getName(): String? = row.optString("name").ifEmpty { null }
    @Implementation fun getMetadata(): String? = row.optString("metadata").ifEmpty { null }
    @Implementation fun getTrackPublications(): Map<String, TrackPublication> = emptyMap()
    @Implementation open fun getPermissions(): ParticipantPermission? = null
    // Each participant is itself: the real ones compare their server ids, which a room that connects to nothing lacks.
    @Implementation override fun equals(other: Any?): Boolean = other === real
    @Implementation override fun hashCode(): Int = System.identityHashCode(real)

    companion object {
        /** What the media room told of each remote participant. */
        val rows = java.util.WeakHashMap<Participant, JSONObject>()
    }
}

// The room's objects without their native parts: Robolectric gives each instrumented class a bare constructor.
private fun <T> made(type: Class<T>): T = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

@Implements(LocalParticipant::class)
class LocalParticipantStandIn : ParticipantStandIn() {
    var microphone = false
    var camera = false
    var sharing = false
    val published = ArrayList<Track>()
    val data = ArrayList<String>()
    /** The camera's track, made the first time the camera is turned on, as LiveKit makes it. */
    var cameraTrack: LocalVideoTrack? = null
    /** The options the microphone's track was last published with. */
    var audio: AudioTrackPublishOptions? = null

    @Implementation suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean { microphone = enabled; return true }
    @Implementation suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        camera = enabled
        if (enabled && cameraTrack == null) cameraTrack = made(LocalVideoTrack::class.java)
        return true
    }
    @Implementation suspend fun setScreenShareEnabled(enabled: Boolean, params: ScreenCaptureParams?): Boolean { sharing = enabled; return true }
    @Implementation fun createAudioTrack(name: String, options: LocalAudioTrackOptions): LocalAudioTrack = made(LocalAudioTrack::class.java)

    @Implementation
    suspend fun publishAudioTrack(track: LocalAudioTrack, options: AudioTrackPublishOptions, publishListener: LocalParticipant.PublishListener?): Boolean {
        published += track
        audio = options
        microphone = true
        return true
    }

    @Implementation
    fun unpublishTrack(track: Track, stopOnUnpublish: Boolean) {
        if (published.remove(track) && track is LocalAudioTrack) microphone = false
        if (track === cameraTrack) cameraTrack = null
    }

    @Implementation fun getTrackPublication(source: Track.Source): LocalTrackPublication? = cameraTrack?.takeIf { source == Track.Source.CAMERA }
        ?.let { LocalTrackPublication(LivekitModels.TrackInfo.getDefaultInstance(), it, real as LocalParticipant, VideoTrackPublishOptions()) }

    // The media server lets this room's members publish every source.
    @Implementation override fun getPermissions(): ParticipantPermission? = ParticipantPermission(true, true, true, false, false, emptyList(), true, false)

    @Implementation @JvmName("publishData-yxL6bBk")
    fun publishData(data: ByteArray, reliability: DataPublishReliability, topic: String?, identities: List<*>?, continuation: Continuation<*>): Any {
        this.data += String(data)
        return Result.success(Unit)
    }
}

@Implements(Track::class)
open class TrackStandIn {
    @Implementation open fun start() = Unit
    @Implementation open fun stop() = Unit
    @Implementation open fun dispose() = Unit
}

@Implements(LocalAudioTrack::class)
class LocalAudioTrackStandIn : TrackStandIn() {
    @Implementation override fun dispose() = Unit
}

@Implements(LocalVideoTrack::class)
class LocalVideoTrackStandIn : TrackStandIn() {
    /** The camera it captures, the front one first; switching with none named goes to the other one. */
    var position = CameraPosition.FRONT

    @Implementation
    fun switchCamera(deviceId: String?, position: CameraPosition?) {
        this.position = position ?: if (this.position == CameraPosition.FRONT) CameraPosition.BACK else CameraPosition.FRONT
    }

    @Implementation fun stopCapture() = Unit
    @Implementation override fun stop() = Unit
    @Implementation override fun dispose() = Unit
}

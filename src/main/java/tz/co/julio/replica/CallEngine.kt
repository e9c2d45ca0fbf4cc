/*
 * Runs one call at a time over a LiveKit room. join gets a media ticket from the API, registers
 * the call with telecom, creates and connects a Room, and can then start the microphone and camera
 * and a server-state monitor. Every change is published as a copied CallState through state; a
 * fresh CallState() means no call. A generation counter goes up on each join and leave, and every
 * suspended step compares it with its own captured value so it drops out once the call has moved
 * on. Two mutexes keep microphone changes and camera changes from overlapping, and leave takes the
 * whole call down and resets the state.
 */
package tz.co.julio.replica

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.events.collect
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class CallEngine(internal val context: Context, internal val api: ReplicaApi) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main.immediate runs
     * launched work on the main thread, with no extra dispatch when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val mutable = MutableStateFlow(CallState())
    val state: StateFlow<CallState> = mutable.asStateFlow()
    /**
     * Set by join before connecting and cleared by leave, so null means no room is in use.
     */
    var room: Room? = null
        private set
    private var micTrack: LocalAudioTrack? = null
    internal var cameraTrack: LocalVideoTrack? = null
    private var events: Job? = null
    private var monitor: Job? = null
    /**
     * Set when Android rejects camera capture; toggleCamera reads it to throw away the rejected
     * track before enabling the camera again.
     */
    internal var cameraCaptureRejected = false
    /**
     * Set by rejectCapture and checked by startMic after publishing, so a rejection that arrives
     * while the track is being set up fails that start.
     */
    private var captureRejected = false
    /**
     * Goes up with each camera report, so only the newest report's failure may roll the camera
     * back.
     */
    private var cameraReportRevision = 0L
    private var isHeld = false
    /**
     * Whether the microphone was on when hold began, so resuming can restore it.
     */
    private var heldMic = false
    /**
     * Goes up on every join and leave; async work that captured an older value stops or discards
     * its result.
     */
    internal var generation = 0L
    private val waitingTone = CallerWaitingTone(context)
    private var ringing: Job? = null
    private var ringingTimeout: Job? = null
    internal val app = context.applicationContext as ReplicaApp
    internal val effects = CallLookProcessor()
    private val audioMutex = Mutex()
    private val cameraMutex = Mutex()
    /**
     * Keyed by the caller's key; each value detaches one renderer. Insertion order is kept so
     * leave runs them in the order they were attached.
     */
    private val videoAttachments = linkedMapOf<Any, () -> Unit>()

    fun attachVideo(key: Any, detach: () -> Unit) {
        // A second attach with the same key replaces the stored callback without running the old
        // one.
        videoAttachments[key] = detach
    }

    fun detachVideo(key: Any) {
        // Runs the callback once and drops it; any exception from it is swallowed.
        videoAttachments.remove(key)?.let { runCatching { it() } }
    }

    /**
     * Sets every subscribed remote audio track to zero while on hold, otherwise to the gain for
     * the session's audio profile.
     */
    internal fun receiverVolume(current: Room) {
        current.remoteParticipants.values.forEach { participant ->
            participant.trackPublications.values.mapNotNull { it.track as? RemoteAudioTrack }.forEach { track ->
                track.setVolume(if (isHeld) 0.0 else receiverGain(app.session.audioProfile))
            }
        }
    }

    fun canCaptureAudio(): Boolean = ContextCompat.checkSelfPermission(
        context, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Sets up a call step by step and checks after each suspension that no leave or newer join has
     * started in the meantime; any failure of the current attempt ends the call.
     */
    suspend fun join(
        id: String, title: String, inviteUrl: String? = null, incomingId: String? = null,
        kind: String = "video", startAudio: Boolean = false, startVideo: Boolean = false,
        outgoing: Boolean = false, avatarUrl: String? = null
    ) {
        // Only one call may be open; a second join without leave fails here before any state
        // changes.
        check(mutable.value.roomId == null) { "Leave the current call first." }
        // This attempt's generation; a leave during any await below moves generation past it.
        val joining = ++generation
        // The stored kind is normalised, so any value other than "audio", for example "voice", is
        // stored as "video".
        mutable.value = CallState(
            roomId = id, title = title, inviteUrl = inviteUrl,
            kind = if (kind == "audio") "audio" else "video", avatarUrl = avatarUrl
        )
        try {
            app.callDiagnostics.begin(json("call_id" to id, "user_id" to app.session.userId))
            app.callDiagnostics.record("ticket")
            val ticket = api.call("rooms/$id/media/join", "POST")
            app.callDiagnostics.begin(ticket.optJSONObject("media_context"))
            if (joining != generation) throw CancellationException("Call ended")
            val server = ticket.getString("server_url")
            // Only encrypted websocket servers are accepted, with plain ws allowed in debug builds
            // only.
            require(server.startsWith("wss://") || (BuildConfig.DEBUG && server.startsWith("ws://"))) {
                "Secure calling unavailable."
            }
            // An answered call registers under its incoming id and marks itself as incoming; a
            // placed call uses the room id.
            app.telecom.register(incomingId ?: id, incomingId != null)
            app.callDiagnostics.record("telecom")
            if (joining != generation) throw CancellationException("Call ended")
            app.telecom.active(incomingId != null)
            // Passes NoAudioHandler in place of the library's default audio handler, with
            // call-type audio options.
            val next = LiveKit.create(
                context, RoomOptions(adaptiveStream = true, dynacast = true),
                LiveKitOverrides(
                    audioOptions = AudioOptions(AudioType.CallAudioType(), NoAudioHandler(), null, null, false)
                )
            )
            // Stored before connecting so event handlers and other methods can already reach this
            // room.
            room = next
            // UNDISPATCHED starts collecting events at once, before connect is called below, so
            // events raised during connection are not missed.
            events = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                // Peers, the connected flag and the call clock follow the room's events.
                launch(start = CoroutineStart.UNDISPATCHED) { JoinRoomEventsJob(this@CallEngine, next).run() }
                next.events.collect { event ->
                    when (event) {
                        is RoomEvent.TrackSubscribed -> {
                            (event.track as? RemoteAudioTrack)?.setVolume(if (isHeld) 0.0 else receiverGain(app.session.audioProfile))
                            stopWaitingTone()
                        }
                        is RoomEvent.Disconnected -> {
                            // A disconnect counts only if this room is still the current call; an
                            // error disconnect reports a connection failure, a clean one leaves
                            // without notifying telecom as system-initiated.
                            if (id == mutable.value.roomId) {
                                if (event.error != null) connectionFailed() else leave(false)
                            }
                        }
                        else -> Unit
                    }
                }
            }
            // The foreground service is started before the connection attempt.
            ContextCompat.startForegroundService(context, Intent(context, ActiveCallService::class.java))
            next.connect(server, ticket.getString("token"), ConnectOptions(autoSubscribe = true))
            app.callDiagnostics.record("connected")
            if (joining != generation) throw CancellationException("Call ended")
            // The speaker preference is set in its own coroutine so join does not wait for it.
            if (kind == "video") scope.launch { app.telecom.preferVideoSpeaker() }
            // Ringback plays only for a call placed from this device that nobody else has joined
            // yet.
            if (outgoing && incomingId == null && next.remoteParticipants.isEmpty()) {
                startWaitingTone(id, joining)
            }
            mutable.value = mutable.value.copy(connected = true)
            // A missing permissions object allows audio, but an object without an "audio" key
            // blocks it, because optBoolean returns false for a missing key.
            if (startAudio && app.foreground && canCaptureAudio() &&
                (ticket.optJSONObject("permissions")?.optBoolean("audio") != false)
            ) {
                try {
                    audioMutex.withLock {
                        // Checked again under the lock, since toggleMic or a leave may have run
                        // while waiting.
                        if (micTrack == null && room === next) startMic(next)
                    }
                } catch (_: TimeoutCancellationException) {
                    captureUnavailable("Microphone is still connecting. Tap to retry without leaving the call.")
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (_: Exception) {
                    captureUnavailable("Microphone unavailable. Tap the microphone to retry without leaving the call.")
                }
            }
            // A camera failure here only sets an error, and the call goes on as audio.
            if (startVideo && kind == "video" && app.foreground &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
            ) {
                try {
                    toggleCamera()
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (_: Exception) {
                    mutable.value = mutable.value.copy(
                        error = "Camera unavailable. Your audio call can continue."
                    )
                }
            }
            // The session token at join time; the monitor stops once the session changes.
            val credential = app.session.token
            monitor = scope.launch {
                // Peers and the clock also follow the room itself, and the server's call-ended state ends it.
                if (credential != null) launch { JoinCallEndedPoller(this@CallEngine, next, joining, id, credential).run(this) }
                // Polls the room state every two seconds until cancelled or until a newer call
                // starts.
                while (isActive && generation == joining) {
                    delay(2_000)
                    val checked = try {
                        // return@launch ends the whole monitor, not only this poll, once the
                        // user's session has changed.
                        if (credential != app.session.token) return@launch
                        val body = api.call("rooms/$id/state", credential = credential)
                        val roomStatus = body?.optJSONObject("room")?.optString("status")
                        val callStatus = body?.optJSONObject("call")?.optString("status")
                        // These room and call statuses end the call; a failed request counts as
                        // not ended, so the next poll tries again.
                        roomStatus in setOf("ending", "ended", "cancelled", "expired", "archived") ||
                            callStatus in setOf("declined", "missed")
                    } catch (_: Exception) {
                        false
                    }
                    // Checked again after the network call, since the monitor may have been
                    // cancelled or the session changed while it ran.
                    if (checked && isActive && credential == app.session.token) {
                        leave()
                        return@launch
                    }
                }
            }
        } catch (failure: Exception) {
            app.callDiagnostics.record("join-failed", failure)
            // Only the attempt that is still current cleans up, so a failure from an old attempt
            // cannot end a newer call.
            if (joining == generation) {
                leave()
                // A cancellation means the call was ended on purpose, so no error message replaces
                // the cleared state.
                if (failure !is CancellationException) {
                    mutable.value = CallState(error = userMessage(failure))
                }
            }
            throw failure
        }
    }

    /**
     * Plays ringback for a placed call and polls the room state until someone answers, the call
     * ends, the session changes or the time runs out.
     */
    private fun startWaitingTone(id: String, joining: Long) {
        stopWaitingTone()
        val credential = app.session.token
        val started = SystemClock.elapsedRealtime()
        // Caps ringback at 60 seconds, but only if this call is still current.
        ringingTimeout = scope.launch {
            delay(60_000)
            if (generation == joining) stopWaitingTone()
        }
        ringing = scope.launch {
            try {
                waitingTone.start()
                // Stops as soon as leave or a newer join moves generation on, or the session token
                // changes.
                while (isActive && generation == joining && credential == app.session.token) {
                    val connected = room?.remoteParticipants?.isNotEmpty() == true
                    // shouldPlayRingback gets the milliseconds elapsed since the tone started and
                    // whether a remote participant is present.
                    if (!shouldPlayRingback(true, false, connected, SystemClock.elapsedRealtime() - started)) break
                    val body = try {
                        api.call("rooms/$id/state", credential = credential)
                    } catch (cancel: CancellationException) {
                        throw cancel
                    } catch (_: Exception) {
                        null
                    }
                    val ended = body?.optJSONObject("room")?.optString("status") in
                        setOf("ending", "ended", "cancelled", "expired", "archived")
                    // A failed poll gives a null body, which matches none of these statuses, so
                    // the tone keeps playing and the loop tries again after two seconds.
                    if (ended || body?.optJSONObject("call")?.optString("status") in
                        setOf("accepted", "answered", "declined", "missed")
                    ) break
                    delay(2_000)
                }
            } finally {
                // The cleanup runs only for the current call; otherwise leave has already stopped
                // the tone.
                if (generation == joining) {
                    ringingTimeout?.cancel()
                    ringingTimeout = null
                    waitingTone.stop()
                }
            }
        }
    }

    /**
     * Cancels both ringback jobs and stops the tone; calling it twice does no harm.
     */
    internal fun stopWaitingTone() {
        ringing?.cancel()
        ringing = null
        ringingTimeout?.cancel()
        ringingTimeout = null
        waitingTone.stop()
    }

    /**
     * Creates, starts and publishes a microphone track with the session's audio profile, and
     * records it only if the room is unchanged and capture was not rejected meanwhile.
     */
    private suspend fun startMic(current: Room) {
        // Cleared first, so a rejectCapture during creation or publishing is caught by the check
        // further down.
        captureRejected = false
        ContextCompat.startForegroundService(context, Intent(context, ActiveCallService::class.java).putExtra("microphone", true))
        val created = current.localParticipant.createAudioTrack(options = AudioProfiles.capture(app.session.audioProfile))
        try {
            created.start()
            if (!current.localParticipant.publishAudioTrack(created, AudioProfiles.publish(app.session.audioProfile))) {
                error("Microphone could not be connected.")
            }
            // The call was left or replaced while publishing, so the track is withdrawn and the
            // start counts as cancelled.
            if (room !== current) {
                current.localParticipant.unpublishTrack(created)
                throw CancellationException("Call ended")
            }
            check(!captureRejected) { "Android microphone permission is unavailable." }
            micTrack = created
            mutable.value = mutable.value.copy(mic = true)
        } catch (failure: Exception) {
            // On any failure micTrack keeps its old value and the new track is withdrawn, stopped
            // and disposed.
            runCatching { current.localParticipant.unpublishTrack(created) }
            runCatching { created.stop(); created.dispose() }
            throw failure
        }
    }

    /**
     * With the microphone on it disables the track but keeps it; with no track it creates one;
     * with a stopped track it starts it and enables it again.
     */
    suspend fun toggleMic() {
        audioMutex.withLock {
            val current = room ?: return
            // The microphone cannot be turned on while on hold; hold and resume manage it instead.
            check(!isHeld) { "Resume the call before enabling the microphone." }
            if (mutable.value.mic) {
                current.localParticipant.setMicrophoneEnabled(false)
                mutable.value = mutable.value.copy(mic = false)
            } else if (micTrack == null) {
                startMic(current)
            } else {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, ActiveCallService::class.java).putExtra("microphone", true)
                )
                captureRejected = false
                micTrack?.start()
                check(current.localParticipant.setMicrophoneEnabled(true)) { "Microphone unavailable." }
                mutable.value = mutable.value.copy(mic = true)
            }
        }
    }

    /**
     * Rebuilds the microphone under a new audio profile: the old track is withdrawn and disposed,
     * and a new one is started only if the microphone was on.
     */
    suspend fun profile(value: String) {
        audioMutex.withLock {
            val previous = app.session.audioProfile
            val current = room
            val enabled = mutable.value.mic
            micTrack?.let { current?.localParticipant?.unpublishTrack(it); it.dispose() }
            micTrack = null
            mutable.value = mutable.value.copy(mic = false)
            // The new profile is stored before startMic so that startMic and receiverVolume use
            // it.
            app.session.audioProfile = value
            try {
                if (enabled && current != null) startMic(current)
                if (current != null) receiverVolume(current)
            } catch (failure: Exception) {
                // On failure the old profile is restored and the microphone is restarted with it
                // if it was on; errors from that restart are ignored and the original failure is
                // rethrown.
                app.session.audioProfile = previous
                if (enabled && current != null) runCatching { startMic(current) }
                throw failure
            }
        }
    }

    /**
     * Flips the camera on or off for a connected video call; on failure it keeps the audio, turns
     * the camera off and reports that to the server.
     */
    suspend fun toggleCamera() {
        cameraMutex.withLock {
            val current = room ?: return
            val id = mutable.value.roomId ?: return
            if (mutable.value.kind == "audio" || current.state != Room.State.CONNECTED) {
                captureUnavailable(
                    if (mutable.value.kind == "audio") "Camera is unavailable in an audio call."
                    else "The call is connecting. Try the camera again in a moment."
                )
                return
            }
            val enable = !mutable.value.camera
            // Taken before publishing so ensureCamera knows whether to discard a track that
            // Android rejected.
            val retryRejected = cameraCaptureRejected
            // publishCameraConnected receives a check that this room is still current and
            // connected, plus the action to run.
            val published = publishCameraConnected(
                { room === current && current.state == Room.State.CONNECTED },
                { ensureCamera(current, id, enable, retryRejected) }
            )
            // The fallback applies only while this room is still current; a room that was left or
            // replaced is not touched.
            if (published is CameraPublication.Unavailable && room === current) {
                val failure = published.error
                runCatching { current.localParticipant.setCameraEnabled(false) }
                mutable.value = mutable.value.copy(
                    camera = false, error = "Camera unavailable. Your audio call can continue."
                )
                app.callDiagnostics.record("camera-failed-audio-retained", failure)
                reportCameraState(current, id, false)
            }
        }
    }

    /**
     * Enables or disables the camera on the given room and records the resulting track, after
     * first fully removing a track that Android rejected.
     */
    private suspend fun ensureCamera(current: Room, id: String, enable: Boolean, retryRejected: Boolean): Boolean {
        if (retryRejected) {
            cameraTrack?.let { track ->
                runCatching { current.localParticipant.unpublishTrack(track) }
                runCatching { track.stopCapture() }
                runCatching { track.dispose() }
            }
            cameraTrack = null
        }
        // Cleared before enabling, so a rejection that comes during this attempt sets it again.
        cameraCaptureRejected = false
        // The room may have been left or replaced while waiting; never publish into a stale room.
        if (room !== current) throw CancellationException("Call ended")
        val succeeded = current.localParticipant.setCameraEnabled(enable)
        if (!succeeded || room !== current) error("Camera unavailable.")
        // Taken from the camera publication and may be null when there is none.
        cameraTrack = current.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack
        mutable.value = mutable.value.copy(camera = enable, error = null)
        reportCameraState(current, id, enable)
        return true
    }

    /**
     * Tells the server the camera state in the background, and turns the camera back off if a
     * newer report has not replaced this one and the server refuses with an auth or conflict
     * status.
     */
    internal fun reportCameraState(current: Room, id: String, on: Boolean) {
        val credential = app.session.token
        val revision = ++cameraReportRevision
        scope.launch {
            try {
                // Nothing is sent once the room has been left or is not connected.
                if (room === current && current.state == Room.State.CONNECTED) {
                    api.call(
                        "rooms/$id/media/camera", "POST",
                        json("enabled" to on, "connected" to true), credential = credential
                    )
                }
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (failure: Exception) {
                app.callDiagnostics.record("camera-state-report-failed", failure)
                // Roll back only the latest camera state, and only for terminal authorization failures.
                if (room !== current || revision != cameraReportRevision) return@launch
                val terminal = (failure as? ApiFailure)?.status in setOf(401, 403, 409, 410)
                // Only a refused "on" is rolled back; a refused "off" leaves the camera off as it
                // is.
                if (terminal && on) cameraMutex.withLock {
                    // Checked again under the lock, since toggleCamera may have run while this was
                    // waiting for it.
                    if (room === current && revision == cameraReportRevision) {
                        runCatching { current.localParticipant.setCameraEnabled(false) }
                        mutable.value = mutable.value.copy(
                            camera = false,
                            error = "Camera is unavailable for this call. Audio stays connected."
                        )
                    }
                }
            }
        }
    }

    fun switchCamera() {
        // Does nothing when no camera track is held.
        cameraTrack?.switchCamera()
    }

    fun effect(id: String) {
        effects.choose(id)
        // The state takes the processor's selected value, not the raw id passed in.
        mutable.value = mutable.value.copy(effect = effects.selected)
    }

    /**
     * A non-null Intent starts screen sharing and null stops it; the server is told first, and
     * told that sharing is off if the change then fails.
     */
    suspend fun share(data: Intent?) {
        val current = room ?: return
        val id = mutable.value.roomId ?: return
        api.call("rooms/$id/media/screen", "POST", json("enabled" to (data != null)))
        try {
            if (data != null) current.awaitPermission(Track.Source.SCREEN_SHARE)
            check(current.localParticipant.setScreenShareEnabled(data != null, data?.let {
                // The callback handles a capture stopped from outside: it clears the sharing flag
                // and calls share(null) to disable and inform the server.
                ScreenCaptureParams(it, 1001, Alerts.active(context)) {
                    mutable.value = mutable.value.copy(sharing = false)
                    scope.launch { share(null) }
                }
            })) { "Screen sharing unavailable." }
            mutable.value = mutable.value.copy(sharing = data != null)
        } catch (failure: Exception) {
            runCatching {
                api.call("rooms/$id/media/screen", "POST", json("enabled" to false))
            }
            throw failure
        }
    }

    // Waits until the local participant may publish the source while this room stays connected.
    private suspend fun Room.awaitPermission(source: Track.Source) = awaitMediaPermission(
        { room === this && state == Room.State.CONNECTED },
        {
            val permissions = localParticipant.permissions
            // An empty source list permits every source once publishing itself is allowed.
            permissions?.canPublish == true &&
                (permissions.canPublishSources.isEmpty() || source in permissions.canPublishSources)
        }
    )

    /**
     * Only muting is applied, and only while the microphone is on; an unmute from the system does
     * nothing.
     */
    suspend fun systemMute(muted: Boolean) {
        val current = room ?: return
        if (muted && mutable.value.mic) {
            current.localParticipant.setMicrophoneEnabled(false)
            mutable.value = mutable.value.copy(mic = false)
        }
    }

    /**
     * Puts the call on hold or resumes it, remembering whether the microphone was on and muting or
     * restoring remote audio.
     */
    suspend fun hold(held: Boolean) {
        val current = room ?: return
        // Asking for the current hold state again changes nothing.
        if (isHeld == held) return
        isHeld = held
        if (held) {
            heldMic = mutable.value.mic
            if (heldMic) current.localParticipant.setMicrophoneEnabled(false)
        } else if (heldMic) {
            // On resume the existing track is enabled again, or a new one is started if leave or
            // profile removed it.
            if (micTrack != null) current.localParticipant.setMicrophoneEnabled(true) else startMic(current)
        }
        // The microphone shows off while held; after resume it shows the state remembered when
        // hold began.
        mutable.value = mutable.value.copy(mic = !held && heldMic)
        receiverVolume(current)
    }

    suspend fun answerFromSystem(id: String) {
        val credential = app.session.token
        val answering = generation
        // Accepting the incoming call fails with a timeout after 20 seconds.
        val joined = withTimeout(20_000) {
            api.call("calls/incoming/$id", "POST", json("action" to "accept"), credential = credential)
        }
        // The answer is dropped if a join or leave happened, the session changed, or telecom no
        // longer has this answer pending.
        if (answering != generation || credential != app.session.token || !app.telecom.answerPending(id)) return
        app.activeCallConversation = joined.optString("conversation_id")
        val room = joined.getString("room_id")
        // Answered calls start with the microphone on, and with the camera on only for video
        // calls; a missing call_kind counts as video.
        join(
            room, joined.optString("title", "Ciao call"), incomingId = id,
            kind = joined.optString("call_kind", "video"), startAudio = true,
            startVideo = joined.optString("call_kind", "video") == "video",
            avatarUrl = joined.optString("avatar_url")
        )
    }

    /**
     * Ends the current call and resets all call state; it can run when no call is open, which
     * still moves generation on and resets the state.
     */
    fun leave(fromSystem: Boolean = false) {
        // Raised first, so any join, ringback or monitor still running sees it is stale and stops.
        generation += 1
        app.activeCallConversation = null
        stopWaitingTone()
        val id = mutable.value.roomId
        val credential = app.session.token
        // References are taken and the fields cleared before teardown, so anything called back
        // during it sees no room or tracks.
        val currentRoom = room
        val currentCamera = cameraTrack
        val currentMic = micTrack
        room = null
        cameraTrack = null
        micTrack = null
        events?.cancel()
        events = null
        monitor?.cancel()
        monitor = null
        // The callbacks run on a copy, so a callback that calls detachVideo does not change the
        // map during the loop.
        videoAttachments.values.toList().forEach { runCatching { it() } }
        videoAttachments.clear()
        effects.choose("original")
        // Each teardown step is wrapped, so one failing step does not skip the rest.
        currentCamera?.let {
            runCatching { currentRoom?.localParticipant?.unpublishTrack(it) }
            runCatching { it.stopCapture() }
            runCatching { it.dispose() }
        }
        currentMic?.let {
            runCatching { currentRoom?.localParticipant?.unpublishTrack(it) }
            runCatching { it.stop() }
            runCatching { it.dispose() }
        }
        runCatching { currentRoom?.disconnect() }
        runCatching { currentRoom?.release() }
        mutable.value = CallState()
        context.stopService(Intent(context, ActiveCallService::class.java))
        isHeld = false
        heldMic = false
        app.telecom.end(fromSystem)
        if (id != null) app.feedback.callEnded()
        // The server is told only when a call was open, and only if the session from before
        // teardown is still signed in.
        if (id != null) scope.launch {
            if (app.session.token == credential) {
                runCatching { api.call("rooms/$id/leave", "POST", credential = credential) }
            }
        }
    }

    fun serviceUnavailable() {
        // leave resets the state to empty, so the error has to be set after it.
        leave()
        mutable.value = CallState(
            error = "Android could not start calling. Check call permissions and try again."
        )
    }

    fun captureUnavailable(message: String) {
        // Errors are kept only during a call; with no call the message is dropped.
        if (mutable.value.roomId != null) {
            mutable.value = mutable.value.copy(error = message)
        }
    }

    fun connectionFailed() {
        leave()
        mutable.value = CallState(
            error = "The call could not connect. Check your connection and call permissions, then try again."
        )
    }

    /**
     * Marks both microphone and camera capture as rejected, stops local capture at once, and
     * disables the microphone in the background because that call suspends.
     */
    fun rejectCapture() {
        cameraCaptureRejected = true
        captureRejected = true
        runCatching { micTrack?.stop() }
        runCatching { cameraTrack?.stopCapture() }
        mutable.value = mutable.value.copy(
            mic = false,
            camera = false,
            error = "Android blocked microphone or camera access. The call stays connected; check permissions and tap to retry."
        )
        val current = room ?: return
        scope.launch { current.localParticipant.setMicrophoneEnabled(false) }
    }

    /**
     * Marks only the camera as rejected, so the microphone keeps working and the next camera
     * toggle rebuilds the track.
     */
    fun rejectCameraCapture() {
        cameraCaptureRejected = true
        runCatching { cameraTrack?.stopCapture() }
        runCatching { cameraTrack?.stop() }
        mutable.value = mutable.value.copy(
            camera = false,
            error = "Android blocked camera capture. Your audio stays connected."
        )
    }

    /**
     * Picks the participant's first unmuted publication whose track is a VideoTrack; publications
     * with a track are put first, and audio tracks are skipped, so null means no video.
     */
    fun video(participant: Participant?): VideoTrack? = participant?.trackPublications?.values?.filter {
        !it.muted
    }?.sortedByDescending { it.track != null }?.firstNotNullOfOrNull {
        it.track as? VideoTrack
    }

}

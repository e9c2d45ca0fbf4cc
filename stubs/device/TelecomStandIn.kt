// Stand-in for Android's telecom stack behind androidx.core.telecom's CallsManager, which Robolectric
// doesn't drive: a call added is held as the system would hold it, with the phone's earpiece and speaker as
// its audio routes. The system's answer, hold and hang-up (its own call screen, another call, a headset
// button) are a test's calls: answer(), hold() and disconnect(). Tests name it in @Config(shadows = ...).
package tz.co.julio.replica.stubs.device

import android.os.ParcelUuid
import android.telecom.DisconnectCause
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CallsManager::class)
class TelecomStandIn {
    @Implementation fun registerAppWithTelecom(capabilities: Int) = Unit
    @Implementation fun registerAppWithTelecom(capabilities: Int, backwardsCompatSdkLevel: Int) = Unit

    @Implementation
    suspend fun addCall(
        callAttributes: CallAttributesCompat,
        onAnswer: suspend (Int) -> Unit,
        onDisconnect: suspend (DisconnectCause) -> Unit,
        onSetActive: suspend () -> Unit,
        onSetInactive: suspend () -> Unit,
        block: CallControlScope.() -> Unit,
    ): Unit = coroutineScope {
        val ended = CompletableDeferred<Unit>()
        val call = SystemCall(callAttributes, onAnswer, onDisconnect, onSetActive, onSetInactive)
        val control = object : CallControlScope, kotlinx.coroutines.CoroutineScope by this {
            override fun getCallId() = ParcelUuid(UUID.randomUUID())
            override suspend fun setActive(): CallControlResult { call.state.value = "active"; return CallControlResult.Success() }
            override suspend fun setInactive(): CallControlResult { call.state.value = "held"; return CallControlResult.Success() }
            override suspend fun answer(callType: Int): CallControlResult { call.state.value = "active"; return CallControlResult.Success() }
            override suspend fun disconnect(disconnectCause: DisconnectCause): CallControlResult { call.state.value = "ended"; ended.complete(Unit); return CallControlResult.Success() }
            override suspend fun requestEndpointChange(endpoint: CallEndpointCompat): CallControlResult { call.endpoint.value = endpoint; return CallControlResult.Success() }
            override val currentCallEndpoint = call.endpoint
            override val availableEndpoints = MutableStateFlow(routes)
            override val isMuted = MutableStateFlow(false)
        }
        call.ended = ended
        calls += call
        control.block()
        ended.await()
        coroutineContext.cancelChildren()
    }

    /** A call the system holds: its direction and name, its state and audio route. */
    class SystemCall(
        val attributes: CallAttributesCompat, private val onAnswer: suspend (Int) -> Unit, private val onDisconnect: suspend (DisconnectCause) -> Unit,
        private val onSetActive: suspend () -> Unit, private val onSetInactive: suspend () -> Unit,
    ) {
        val state = MutableStateFlow(if (attributes.direction == CallAttributesCompat.DIRECTION_INCOMING) "ringing" else "dialing")
        val endpoint = MutableStateFlow(routes.first())
        internal var ended: CompletableDeferred<Unit>? = null

        /** The person answers on the system's own call screen. */
        suspend fun answer() { state.value = "active"; onAnswer(CallAttributesCompat.CALL_TYPE_AUDIO_CALL) }

        /** The system holds the call (another call answered) and resumes it. */
        suspend fun hold(held: Boolean) { state.value = if (held) "held" else "active"; if (held) onSetInactive() else onSetActive() }

        /** The system ends the call (the other side's hang-up reaching the phone, a headset button). */
        suspend fun disconnect() { state.value = "ended"; onDisconnect(DisconnectCause(DisconnectCause.REMOTE)); ended?.complete(Unit) }
    }

    companion object {
        val routes = listOf(CallEndpointCompat("Earpiece", CallEndpointCompat.TYPE_EARPIECE, ParcelUuid(UUID(0, 1))), CallEndpointCompat("Speaker", CallEndpointCompat.TYPE_SPEAKER, ParcelUuid(UUID(0, 2))))
        /** The calls added, newest last. */
        val calls = ArrayList<SystemCall>()
    }
}

/*
 * Turns one camera publish attempt into a state: Connecting when not connected, Published when
 * publish returns, and Unavailable carrying the error when it fails or times out.
 */
package tz.co.julio.replica

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException

sealed interface CameraPublication {
    data object Connecting : CameraPublication
    data object Published : CameraPublication
    data class Unavailable(val error: Throwable) : CameraPublication
}

suspend fun publishCameraConnected(
    connected: () -> Boolean,
    publish: suspend () -> Unit,
): CameraPublication {
    if (!connected()) return CameraPublication.Connecting
    return try {
        publish()
        CameraPublication.Published
    } catch (error: TimeoutCancellationException) {
        CameraPublication.Unavailable(error)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        CameraPublication.Unavailable(error)
    }
}

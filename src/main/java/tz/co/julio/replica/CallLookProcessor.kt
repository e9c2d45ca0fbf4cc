/*
 * Colour-grades camera frames in a video processor chain. Each frame is scaled down to at most 640
 * pixels per side and converted to I420, and every Y, U and V byte is mapped through a 256-entry
 * table built for the chosen look. Frames pass through unchanged when the look is original or
 * grading is paused. A grading failure or a run of slow frames pauses grading until choose is
 * called again.
 */
package tz.co.julio.replica

import io.livekit.android.room.track.video.ChainVideoProcessor
import java.nio.ByteBuffer
import kotlin.math.min
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame

class CallLookProcessor : ChainVideoProcessor() {
    @Volatile
    var selected = "original"

    @Volatile
    var paused = false
    /**
     * Slow-frame score: it rises by one for each frame over 35 ms and falls by one, never below
     * zero, for each faster frame; at 8, grading pauses.
     */
    private var slow = 0
    /**
     * Look the three tables were last built for, so they are rebuilt only when the look changes.
     */
    private var tablesFor = ""
    private val yTable = ByteArray(256)
    private val uTable = ByteArray(256)
    private val vTable = ByteArray(256)

    override fun onFrameCaptured(frame: VideoFrame) {
        // Read once so a concurrent choose cannot switch looks partway through a frame.
        val look = selected
        if (look == "original" || paused) {
            continueChain(frame)
            return
        }
        try {
            grade(frame, look)
        } catch (_: Exception) {
            // If grading fails, stop grading and pass the original frame on.
            paused = true
            continueChain(frame)
        }
    }

    private fun grade(frame: VideoFrame, look: String) {
        val started = System.nanoTime()
        if (tablesFor != look) tables(look)
        // Scale down to at most 640 pixels per side before grading.
        val ratio = min(1f, min(640f / frame.buffer.width, 640f / frame.buffer.height))
        // Rounded down to an even number of at least 2 so the half-size chroma planes have whole
        // dimensions.
        val width = ((frame.buffer.width * ratio).toInt() / 2 * 2).coerceAtLeast(2)
        val height = ((frame.buffer.height * ratio).toInt() / 2 * 2).coerceAtLeast(2)
        val scaledSource = frame.buffer.cropAndScale(
            0,
            0,
            frame.buffer.width,
            frame.buffer.height,
            width,
            height
        )
        val source = scaledSource.toI420()
        // If conversion yields no buffer, the frame goes on ungraded.
        if (source == null) {
            scaledSource.release()
            continueChain(frame)
            return
        }
        // On allocation failure the buffers already held are released before the error reaches the
        // catch in onFrameCaptured.
        val output = try {
            JavaI420Buffer.allocate(width, height)
        } catch (exception: Throwable) {
            source.release()
            scaledSource.release()
            throw exception
        }
        try {
            plane(
                source.dataY,
                source.strideY,
                output.dataY,
                output.strideY,
                width,
                height,
                yTable
            )
            plane(
                source.dataU,
                source.strideU,
                output.dataU,
                output.strideU,
                (width + 1) / 2,
                (height + 1) / 2,
                uTable
            )
            plane(
                source.dataV,
                source.strideV,
                output.dataV,
                output.strideV,
                (width + 1) / 2,
                (height + 1) / 2,
                vTable
            )
            continueChain(VideoFrame(output, frame.rotation, frame.timestampNs))
        } finally {
            // The nested finally releases the source buffers even if releasing the output throws.
            try {
                output.release()
            } finally {
                source.release()
                scaledSource.release()
            }
        }
        val elapsed = System.nanoTime() - started
        slow = if (elapsed > 35_000_000L) slow + 1 else (slow - 1).coerceAtLeast(0)
        if (slow >= 8) paused = true
    }

    private fun tables(look: String) {
        val grade = CameraLooks.get(look)
        for (value in 0 until 256) {
            // Luma is stretched around 16 by contrast, shifted by brightness and clamped to
            // 16..235; for example, contrast 1.1 maps 216 to 236, which is clamped to 235. Chroma
            // scales the distance from 128 by saturation, adds weighted blue and red shifts and is
            // clamped to 16..240.
            yTable[value] = ((value - 16) * grade.contrast + 16 + grade.brightness)
                .toInt()
                .coerceIn(16, 235)
                .toByte()
            uTable[value] = (128 + (value - 128) * grade.saturation + grade.blue * 0.45f - grade.red * 0.15f)
                .toInt()
                .coerceIn(16, 240)
                .toByte()
            vTable[value] = (128 + (value - 128) * grade.saturation + grade.red * 0.5f - grade.blue * 0.08f)
                .toInt()
                .coerceIn(16, 240)
                .toByte()
        }
        tablesFor = look
    }

    private fun plane(
        input: ByteBuffer,
        inputStride: Int,
        output: ByteBuffer,
        outputStride: Int,
        width: Int,
        height: Int,
        table: ByteArray
    ) {
        // Absolute get and put leave buffer positions unchanged; each row starts at row times its
        // stride, which can exceed the width.
        for (row in 0 until height) for (column in 0 until width) {
            val value = input.get(row * inputStride + column).toInt() and 0xFF
            output.put(row * outputStride + column, table[value])
        }
    }

    /**
     * Stores the id that CameraLooks resolves, then clears paused and the slow score so grading
     * resumes after an automatic pause.
     */
    fun choose(look: String) {
        selected = CameraLooks.get(look).id
        paused = false
        slow = 0
    }
}

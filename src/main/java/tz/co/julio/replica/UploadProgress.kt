/*
 * Describes one upload step. fraction is sent over total clamped to 0..1, or null when total isn't
 * positive, and phase maps the stage text to a TransferPhase by its prefix.
 */
package tz.co.julio.replica

data class UploadProgress(
    val stage: String,
    val sent: Long = 0,
    val total: Long = 0,
    val fileIndex: Int = 1,
    val fileCount: Int = 1,
) {
    /**
     * For example, 150 sent of 100 gives 1.0.
     */
    val fraction get() = total.takeIf { it > 0 }?.let { (sent.toDouble() / it).coerceIn(0.0, 1.0).toFloat() }
    val phase get() = when {
        stage.startsWith("Upload complete") -> TransferPhase.COMPLETE
        stage.startsWith("Upload failed") -> TransferPhase.FAILED
        stage.startsWith("Waiting for connection") -> TransferPhase.WAITING_FOR_NETWORK
        stage.startsWith("Waiting to upload") -> TransferPhase.QUEUED
        stage.startsWith("Finishing") || stage.startsWith("Uploaded") || stage.startsWith("Checking") || stage.startsWith("Publishing") -> TransferPhase.FINALIZING
        stage.startsWith("Uploading") -> TransferPhase.UPLOADING
        else -> TransferPhase.PREPARING
    }
}

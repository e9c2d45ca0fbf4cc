/*
 * Wraps a request body so that writing it reports upload progress through a counting sink, then
 * sends one last update after the body has been flushed.
 */
package tz.co.julio.replica

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

class ProgressRequestBody(
    private val body: RequestBody,
    private val progress: (UploadProgress) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType? = body.contentType()
    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var sent = 0L
        var lastReported = 0L
        val counter = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                sent += byteCount
                // Progress is reported after each further 64 KiB, and again at the exact total;
                // with 8 KiB writes and a 200 KiB body, reports come at 64, 128, 192 and 200 KiB.
                if (sent - lastReported >= 64 * 1024 || sent == total) {
                    lastReported = sent
                    progress(UploadProgress("Uploading media", sent, total))
                }
            }
        }
        val buffered = counter.buffer()
        body.writeTo(buffered)
        // Flushing pushes the buffered tail through the counter, so sent holds its final value
        // before the closing update.
        buffered.flush()
        progress(UploadProgress("Uploaded · waiting for server checks", sent, total))
    }
}

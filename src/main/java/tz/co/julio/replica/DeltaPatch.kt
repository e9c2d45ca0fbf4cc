/*
 * Rebuilds a target file from a base file and a gzip patch, checking sizes and SHA-256 hashes
 * before and after. apply first checks both inputs against the DeltaDownload, then reads a header
 * and a stream of operations, writing to output while hashing it. The checkpoint callback runs
 * between chunks and operations, so an exception it throws stops the work.
 */
package tz.co.julio.replica

import java.io.DataInputStream
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.zip.GZIPInputStream

internal object DeltaPatch {
  /**
   * Upper bound, in bytes, on the base and target sizes that apply accepts.
   */
  const val MAX_BYTES = 125829120L
  private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

  fun hash(file: File, checkpoint: () -> Unit = {}) = file.inputStream().buffered().use { input ->
    val buffer = ByteArray(64 * 1024)
    MessageDigest.getInstance("SHA-256").run {
      while (true) {
        checkpoint()
        val read = input.read(buffer).takeIf { it >= 0 } ?: break
        update(buffer, 0, read)
      }
      digest().hex()
    }
  }

  fun apply(base: File, patch: File, output: File, delta: DeltaDownload, targetBytes: Long, targetSha256: String, checkpoint: () -> Unit = {}) {
    require(targetBytes in 1..MAX_BYTES && delta.baseBytes in 1..MAX_BYTES)
    // Output may not be the base or the patch, so writing cannot destroy an input while it is
    // being read.
    require(output.canonicalFile != base.canonicalFile && output.canonicalFile != patch.canonicalFile && (!output.exists() || output.length() == 0L))
    require(base.isFile && base.length() == delta.baseBytes && hash(base, checkpoint) == delta.baseSha256)
    require(patch.isFile && patch.length() == delta.bytes && hash(patch, checkpoint) == delta.sha256)
    try {
      DataInputStream(GZIPInputStream(patch.inputStream().buffered())).use { input ->
        val magic = ByteArray(4).also(input::readFully)
        // The header is "RPD1", then the base and target lengths as big-endian longs, then both
        // 32-byte digests.
        require(magic.contentEquals(byteArrayOf('R'.code.toByte(), 'P'.code.toByte(), 'D'.code.toByte(), '1'.code.toByte())))
        require(input.readLong() == delta.baseBytes && input.readLong() == targetBytes)
        val patchBase = ByteArray(32).also(input::readFully)
        val patchTarget = ByteArray(32).also(input::readFully)
        require(patchBase.hex() == delta.baseSha256 && patchTarget.hex() == targetSha256)
        RandomAccessFile(base, "r").use { oldFile ->
          output.outputStream().buffered().use { out ->
            val digest = MessageDigest.getInstance("SHA-256"); val buffer = ByteArray(64 * 1024)
            var written = 0L; var operations = 0
            // Operations: 0 ends the patch, 1 copies a range from the base file, 2 copies literal bytes from the patch.
            while (true) {
              checkpoint(); require(++operations <= 50000)
              when (val type = input.readUnsignedByte()) {
                0 -> break
                1, 2 -> {
                  // Literal operations carry no offset, so only copies read one before the length.
                  val offset = if (type == 1) input.readLong() else 0L
                  // With targetBytes 1000 and 900 written, length may be at most 100, so written
                  // never passes targetBytes.
                  val length = input.readLong(); require(length > 0 && length <= targetBytes - written)
                  if (type == 1) {
                    // Comparing against baseBytes minus length avoids overflowing offset plus
                    // length; with a 500-byte base and length 200, offset may be at most 300.
                    require(offset >= 0 && length <= delta.baseBytes && offset <= delta.baseBytes - length)
                    oldFile.seek(offset)
                  }
                  var remaining = length
                  while (remaining > 0) {
                    // Runs are copied in 64 KiB chunks, so 100000 bytes go as 65536 then 34464.
                    checkpoint(); val chunk = minOf(remaining, buffer.size.toLong()).toInt()
                    if (type == 1) oldFile.readFully(buffer, 0, chunk) else input.readFully(buffer, 0, chunk)
                    out.write(buffer, 0, chunk); digest.update(buffer, 0, chunk); remaining -= chunk; written += chunk
                  }
                }
                else -> require(false)
              }
            }
            // The end marker must land exactly at targetBytes, with no trailing decompressed data.
            require(written == targetBytes && input.read() == -1 && digest.digest().hex() == targetSha256)
          }
        }
      }
    } catch (error: Throwable) {
      // Only failures after the input checks reach here; the partial output is removed before
      // rethrowing.
      output.delete(); throw error
    }
  }
}

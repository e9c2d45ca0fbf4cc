/*
 * Describes a patch from an older build to a target build, checks its metadata, and builds its
 * download path.
 */
package tz.co.julio.replica

data class DeltaDownload(
  val fromCode: Int,
  val baseBytes: Long,
  val baseSha256: String,
  val bytes: Long,
  val sha256: String,
  val format: String = "rpd1-gzip"
) {
  /**
   * A patch must be under 85% of the target size, so a 1000-byte target allows at most 849 patch
   * bytes.
   */
  fun valid(targetCode: Int, targetBytes: Long): Boolean = format == "rpd1-gzip" &&
    fromCode in 1..<targetCode && baseBytes in 1..DeltaPatch.MAX_BYTES &&
    bytes > 0 && bytes * 100 < 85 * targetBytes &&
    baseSha256.matches(Regex("[a-f0-9]{64}")) && sha256.matches(Regex("[a-f0-9]{64}"))

  fun downloadPath(targetCode: Int) = "download/android/delta/$fromCode?v=$targetCode"
}

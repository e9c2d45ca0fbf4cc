/*
 * Describes a published release, where valid bounds its metadata and newer offers it only when
 * valid, above the installed code and supported by the device's SDK.
 */
package tz.co.julio.replica

data class AppRelease(
    val version: String,
    val code: Int,
    val minSdk: Int,
    val bytes: Long,
    val sha256: String,
    val changes: List<UpdateChange>,
    val deltas: List<DeltaDownload> = emptyList()
) {
    val downloadPath: String
        get() = "download/android?v=$code"

    // Sanity checks on the release metadata before it is offered.
    fun valid() = version.matches(Regex("""\d+\.\d+\.\d+(?:-[a-z0-9.]+)?""")) && code > 0 &&
        minSdk in 26..100 && bytes in 1..(120L * 1024 * 1024) &&
        sha256.matches(Regex("[a-f0-9]{64}")) && changes.size <= 12 &&
        changes.all { it.kind in setOf("new", "improved", "fixed") && it.text.isNotBlank() && it.text.length <= 180 }

    /**
     * For example, a valid release with code 42 and minSdk 26 is offered for installed 41 on SDK
     * 30, but not for installed 42.
     */
    fun newer(installedCode: Int, sdk: Int) = valid() && code > installedCode && minSdk <= sdk
}

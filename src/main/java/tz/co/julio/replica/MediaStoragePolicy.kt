/*
 * Automatic download needs data saver off, no restriction, and the toggle matching metered or
 * unmetered networks; bytes turns the default 512 into 536,870,912.
 */
package tz.co.julio.replica

data class MediaStoragePolicy(
    val limitMb: Int = 512,
    val wifiImages: Boolean = true,
    val mobileImages: Boolean = true,
    val dataSaver: Boolean = false
) {
    fun allowsAutomatic(metered: Boolean, restricted: Boolean) =
        !dataSaver && !restricted && if (metered) mobileImages else wifiImages
    val bytes: Long
        get() = limitMb.toLong().times(1_048_576L)
}

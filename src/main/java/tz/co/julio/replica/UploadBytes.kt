/*
 * Bundles raw upload bytes with their MIME type and file name.
 */
package tz.co.julio.replica

data class UploadBytes(val bytes: ByteArray, val mime: String, val name: String)

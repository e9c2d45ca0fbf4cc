/*
 * Verifies a downloaded update APK. hash gives the file's SHA-256 as lowercase hex. matches reads
 * the archive's package info and compares it with the release and with the installed app, using
 * the SHA-256 fingerprints of the signing certificates that signers collects.
 */
package tz.co.julio.replica

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest

object UpdatePackage {
    fun hash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use {
            val chunk = ByteArray(64 * 1024)
            // Reads in 64 KiB chunks so a large APK is never loaded whole; read returns -1 at end
            // of file.
            while (true) { val read = it.read(chunk); if (read < 0) break; digest.update(chunk, 0, read) }
        }
        return hex(digest.digest())
    }

    /**
     * Masking with 255 makes a negative byte such as -1 print as ff.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 255) }

    /** Checks that a downloaded APK matches the release and is signed by the same certificates as the installed app. */
    fun matches(context: Context, file: File, release: AppRelease): Boolean {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // An archive the package manager cannot parse fails the check.
        val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
        val installed = context.packageManager.getPackageInfo("tz.co.julio.replica", flags)
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.longVersionCode else @Suppress("DEPRECATION") archive.versionCode.toLong()
        // The minimum SDK must equal the release's exactly, in addition to matching the package,
        // version and signers.
        return archive.applicationInfo?.minSdkVersion == release.minSdk && UpdatePolicy.packageMatches(
            expected = "tz.co.julio.replica",
            actual = archive.packageName,
            expectedCode = release.code,
            actualCode = code,
            expectedVersion = release.version,
            actualVersion = archive.versionName,
            installedSigners = signers(installed),
            archiveSigners = signers(archive)
        )
    }

    private fun signers(info: PackageInfo): Set<String> {
        val values = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") info.signatures
        }
        // Null signer data yields an empty set, which packageMatches rejects.
        return values?.map { hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }?.toSet() ?: emptySet()
    }
}

/*
 * Throws unless the file's size, hash and package check all match the release.
 */
package tz.co.julio.replica

import java.io.File

suspend fun AppUpdates.verifyInstall(file: File, release: AppRelease) {
    require(file.isFile && file.length() == release.bytes && UpdatePackage.hash(file) == release.sha256 && UpdatePackage.matches(app, file, release)) { "Update verification failed." }
}

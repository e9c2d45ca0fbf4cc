package tz.co.julio.replica

import kotlinx.coroutines.flow.update

internal suspend fun InboxModel.runProfilePhoto(group: Boolean, uri: android.net.Uri, temporaryPhoto: java.io.File?) {
    try {
        val path = if (group) {
            "groups/${mutable.value.active}/photo"
        } else {
            "profile/photo"
        }
        // The limit is 2 * 1024 * 1024 = 2,097,152 bytes, and each progress report replaces the
        // previous one.
        api.upload(app, uri, path = path, field = "photo", maxBytes = 2 * 1024 * 1024, onProgress = { profileUpload.value = it })
        if (group) {
            val id = mutable.value.active
            if (id != null) {
                val thread = api.call("conversations/$id")
                mutable.update { it.copy(thread = thread) }
            }
        } else {
            val user = api.call("auth/me").getJSONObject("user")
            mutable.update { it.copy(user = user) }
            app.history.save("identity", user)
            settings()
        }
    } finally {
        // Progress is cleared even when the upload or the refresh throws.
        profileUpload.value = null

        // Only a temporary crop inside the cache's profile-crop directory is deleted, on success or failure.
        val owned = temporaryPhoto
        // Comparing canonical paths resolves ".." and symlinks. A file outside that directory, or
        // one with no parent, is kept.
        owned
            ?.takeIf { it.parentFile?.canonicalFile == java.io.File(app.cacheDir, "profile-crop").canonicalFile }
            ?.delete()
    }
}

/** A new photo for the account, or for the open group chat; a cropped file of the app's own is deleted after. */
internal suspend fun InboxModel.profilePhoto(uri: android.net.Uri, group: Boolean = false, file: java.io.File? = null) = runProfilePhoto(group, uri, file)

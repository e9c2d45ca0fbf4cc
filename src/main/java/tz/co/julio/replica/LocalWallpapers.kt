/*
 * Keeps photo wallpapers as encrypted files in the app's private storage and hands them back only
 * to the signed-in owner while the session is unlocked. file() maps owner and key to a hashed
 * path, save() Base64-encodes the bytes, encrypts them with the session and writes them
 * atomically, and read() reverses those steps. All three public methods lock on this object, so a
 * read never sees a half-written file. save() and remove() bump changes so observers know to
 * reload.
 */
package tz.co.julio.replica

import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Photo wallpapers kept on this phone only, sealed with the session's key, one file per owner and key.
 */
object LocalWallpapers {
    /**
     * A counter that goes up by one after each save or remove; only its changing matters, not its
     * value.
     */
    val changes = MutableStateFlow(0L)

    // Wallpapers are stored under a hash of owner and key so file names reveal neither.
    private fun file(app: ReplicaApp, key: String, owner: Int): File {
        // Throws IllegalArgumentException for a non-positive owner or a key that is empty or
        // longer than 120 chars; read() turns that into null through runCatching.
        require(owner > 0 && key.length in 1..120)
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$owner:$key".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(File(app.filesDir, "chat-wallpapers"), "$digest.bin")
    }

    @Synchronized
    fun read(app: ReplicaApp, key: String, owner: Int): ByteArray? {
        // && binds tighter than ||, so the app lock only blocks reading when the client is locked
        // and the lock is enabled.
        if (owner <= 0 || app.session.userId != owner || app.session.token == null || app.session.clientLocked && app.session.appLockEnabled) return null
        return runCatching {
            val source = file(app, key, owner)
            // This return leaves read() itself, since runCatching is inline. The file limit sits
            // above the 2 MiB payload limit because Base64 grows 2,097,152 bytes to 2,796,204
            // chars before encryption.
            if (!source.exists() || source.length() > 3_145_728) return null
            // A decrypt or decode failure throws, and getOrNull() makes it null.
            val bytes = Base64.decode(app.session.decrypt(source.readBytes()), Base64.NO_WRAP)
            // The session may have changed while decrypting.
            if (app.session.userId != owner || app.session.token == null) null
            else bytes.takeIf { it.size in 1..2_097_152 }
        }.getOrNull()
    }

    @Synchronized
    fun save(app: ReplicaApp, key: String, owner: Int, token: String?, bytes: ByteArray) {
        // Saving needs the caller's token to match the live session, so a save started under one
        // login fails under another.
        check(owner == app.session.userId && token != null && token == app.session.token && (!app.session.appLockEnabled || !app.session.clientLocked))
        require(bytes.size in 1..2_097_152)
        val destination = file(app, key, owner)
        val directory = destination.parentFile!!
        // mkdirs() is false when the folder already exists, so isDirectory covers that case.
        check(directory.mkdirs() || directory.isDirectory)
        val existing = destination.parentFile!!.listFiles()?.size ?: 0
        // The count covers every file in the folder, for all owners. Replacing an existing file is
        // still allowed at 100.
        if (!destination.exists()) check(existing < 100) { "Remove an old photo wallpaper before adding another." }
        val encoded = app.session.encrypt(Base64.encodeToString(bytes, Base64.NO_WRAP))
        val atomic = AtomicFile(destination)
        val stream = atomic.startWrite()
        try {
            stream.write(encoded)
            // Abort the write if the signed-in session changed meanwhile.
            check(owner == app.session.userId && token == app.session.token)
            atomic.finishWrite(stream)
        } catch (error: Exception) {
            // failWrite drops the temporary file, so the previous wallpaper stays intact.
            atomic.failWrite(stream)
            throw error
        }
        changes.value += 1
    }

    @Synchronized
    fun remove(app: ReplicaApp, key: String) {
        // Unlike save(), the owner comes from the current session, not from the caller.
        val owner = app.session.userId
        check(owner > 0 && app.session.token != null && (!app.session.appLockEnabled || !app.session.clientLocked))
        AtomicFile(file(app, key, owner)).delete()
        changes.value += 1
    }
}

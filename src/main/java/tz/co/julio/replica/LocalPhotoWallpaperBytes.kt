/*
 * Fetches the stored wallpaper bytes for a source key and owner from LocalWallpapers.
 */
package tz.co.julio.replica

internal fun localPhotoWallpaperBytes(model: InboxModel, sourceKey: String, owner: Int): ByteArray? {
    return LocalWallpapers.read(model.app, sourceKey, owner)
}

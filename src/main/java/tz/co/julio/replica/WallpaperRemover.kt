/*
 * Deletes the locally stored wallpaper for a source key through LocalWallpapers.
 */
package tz.co.julio.replica

internal fun removeWallpaper(model: InboxModel, sourceKey: String) {
    LocalWallpapers.remove(model.app, sourceKey)
}

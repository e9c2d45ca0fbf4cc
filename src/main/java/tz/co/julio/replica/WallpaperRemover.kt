package tz.co.julio.replica

private fun removeWallpaper(model: InboxModel, sourceKey: String) {
    // Deletes the stored wallpaper for this key.
    LocalWallpapers.remove(model.app, sourceKey)
}

/*
 * Decodes the picked image with Coil at a requested size of 1600, without using the memory or disk
 * cache.
 */
package tz.co.julio.replica

import android.net.Uri
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest

internal suspend fun loadWallpaperImage(model: InboxModel, uri: Uri) =
    Coil.imageLoader(model.app).execute(
        ImageRequest.Builder(model.app)
            .data(uri)
            .size(1600)
            .allowHardware(false)
            .memoryCachePolicy(CachePolicy.DISABLED)
            .diskCachePolicy(CachePolicy.DISABLED)
            .build(),
    )

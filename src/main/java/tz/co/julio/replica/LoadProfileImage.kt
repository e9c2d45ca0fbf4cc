/*
 * Decodes a picked image into software memory through Coil's shared loader, targeting about 1600
 * pixels, with memory and disk caching off so each pick reads the source afresh.
 */
package tz.co.julio.replica

import android.content.Context
import android.net.Uri
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.size.Precision

internal suspend fun loadProfileImage(
    context: Context,
    uri: Uri
): ImageResult = Coil.imageLoader(context).execute(
    ImageRequest.Builder(context)
        .data(uri)
        .size(1600)
        // A smaller image keeps its own size.
        .precision(Precision.INEXACT)
        .allowHardware(false)
        .memoryCachePolicy(CachePolicy.DISABLED)
        .diskCachePolicy(CachePolicy.DISABLED)
        .build()
)

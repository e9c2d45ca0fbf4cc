/*
 * Shrinks and re-encodes images before upload. prepare decodes a downsampled bitmap sized by
 * sample and applies EXIF orientation and a 1600-pixel cap in one matrix. It then encodes JPEG or
 * WebP at quality 86 and keeps the result when shouldReplace accepts it or the source needed
 * converting. Every failure returns the input unchanged.
 */
package tz.co.julio.replica

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayOutputStream

object UploadImage {
    fun prepare(source: ByteArray, mime: String, name: String): UploadBytes {
        if (mime !in listOf("image/jpeg", "image/png", "image/webp", "image/heic", "image/heif", "image/avif")) return UploadBytes(source, mime, name)
        val converting = mime in listOf("image/heic", "image/heif", "image/avif")
        // JPEG, PNG or WebP files under 100 KiB are sent as is, while HEIC, HEIF and AVIF are
        // always re-encoded.
        if (source.size < 100L * 1024L && !converting) return UploadBytes(source, mime, name)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        // Images whose header can't be read, or that exceed 80 megapixels, are left alone rather
        // than decoded.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth.toLong() * bounds.outHeight > 80_000_000L) return UploadBytes(source, mime, name)
        val bitmap = BitmapFactory.decodeByteArray(source, 0, source.size, BitmapFactory.Options().apply { inSampleSize = sample(bounds.outWidth, bounds.outHeight) })
            ?: return UploadBytes(source, mime, name)
        var working = bitmap
        return try {
            val orientation = runCatching { ExifInterface(source.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
                .getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            working = Matrix().apply {
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(270f)
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                    ExifInterface.ORIENTATION_TRANSPOSE -> { setRotate(90f); postScale(-1f, 1f) }
                    ExifInterface.ORIENTATION_TRANSVERSE -> { setRotate(270f); postScale(-1f, 1f) }
                }
                val longest = maxOf(bitmap.width, bitmap.height)
                // The cap uses the size after sampling. For example, 4000x3000 samples to
                // 2000x1500, then scales by 0.8 to 1600x1200.
                if (longest > 1600) {
                    val factor = 1600f / longest
                    postScale(factor, factor)
                }
            }.let { transform -> Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, transform, true) }
            // JPEG, HEIC and HEIF sources always become JPEG, while PNG, WebP or AVIF with alpha
            // become WebP to keep transparency.
            val hasAlpha = working.hasAlpha() && mime !in listOf("image/jpeg", "image/heic", "image/heif")
            val encoded = ByteArrayOutputStream().also { output ->
                val format = if (hasAlpha) Bitmap.CompressFormat.WEBP else Bitmap.CompressFormat.JPEG
                working.compress(format, 86, output)
            }.toByteArray()
            if (converting || shouldReplace(source.size, encoded.size)) {
                val newMime = if (hasAlpha) "image/webp" else "image/jpeg"
                val extension = if (hasAlpha) ".webp" else ".jpg"
                // Replaces the extension, or appends one when the name has no dot, so photo.heic
                // becomes photo.jpg.
                UploadBytes(encoded, newMime, name.substringBeforeLast('.', name) + extension)
            } else UploadBytes(source, mime, name)
        } catch (_: RuntimeException) {
            UploadBytes(source, mime, name)
        } finally {
            // createBitmap can return the source bitmap itself when nothing changes, so this check
            // keeps it from being recycled twice.
            if (working !== bitmap) working.recycle()
            bitmap.recycle()
        }
    }

    fun sample(width: Int, height: Int): Int {
        var factor = 1
        // Doubles until both sides fit within 2048. For 5000x3000 this gives 2, then 4, which
        // decodes at 1250x750.
        while (width / factor > 2048 || height / factor > 2048) factor *= 2
        return factor
    }

    /**
     * Needs a saving of more than 10 percent. From 500000 bytes, 440000 replaces the original but
     * 460000 does not, and an empty encode never does.
     */
    fun shouldReplace(original: Int, encoded: Int) = encoded > 0 && encoded < original * 0.9
}

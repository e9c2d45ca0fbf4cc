/*
 * Renders one PDF page to a white bitmap on the IO dispatcher, after calling current with the
 * owner and credential. The requested index is clamped to the document, and the page is scaled to
 * fit 1440x2048 pixels. The page count comes back with the bitmap so callers can bound paging.
 */
package tz.co.julio.replica

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.MutableIntState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ReplicaApp.renderPdfPage(file: File, owner: Int, credential: String, page: MutableIntState): Pair<Int, Bitmap> = withContext(Dispatchers.IO) {
    current(owner, credential)
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            require(renderer.pageCount > 0) { "This PDF has no pages." }
            // Out-of-range requests are clamped: page 7 of a 5-page PDF renders index 4, and -1
            // renders 0.
            var next = page.intValue.coerceIn(0, renderer.pageCount - 1)
            renderer.openPage(next).use { pdfPage ->
                val scale = minOf(1440f / pdfPage.width, 2048f / pdfPage.height)
                // A 612x792 page gets scale min(2.353, 2.586) = 2.353, giving 1440x1863;
                // coerceAtLeast(1) avoids zero-sized bitmaps.
                val bitmap = Bitmap.createBitmap((pdfPage.width * scale).toInt().coerceAtLeast(1), (pdfPage.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                // A new ARGB_8888 bitmap starts transparent, so unpainted page areas would
                // otherwise not show as white.
                bitmap.eraseColor(AndroidColor.WHITE)
                pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                renderer.pageCount to bitmap
            }
        }
    }
}

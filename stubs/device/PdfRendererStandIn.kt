// Stand-in for the phone's PDF renderer (PdfRenderer), which draws pages with a native library
// Robolectric lacks. It counts the file's pages and gives each page the size its MediaBox names
// (612x792 points without one); a page's render leaves the bitmap as it was given. Tests name both
// classes in @Config(shadows = ...).
package tz.co.julio.replica.stubs.device

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(PdfRenderer::class)
class PdfRendererStandIn {
    @RealObject private lateinit var real: PdfRenderer

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        // Each page object, and its MediaBox's width and height where it names one.
        sizes[real] = Regex("/Type\\s*/Page(?![a-zA-Z])[^>]*").findAll(text).map { page ->
            Regex("/MediaBox\\s*\\[\\s*[-\\d.]+\\s+[-\\d.]+\\s+([\\d.]+)\\s+([\\d.]+)").find(page.value)
                ?.let { it.groupValues[1].toFloat().toInt() to it.groupValues[2].toFloat().toInt() } ?: (612 to 792)
        }.toList()
    }

    @Implementation fun getPageCount(): Int = sizes.getValue(real).size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = PdfRenderer.Page::class.java
        .getDeclaredConstructor(PdfRenderer::class.java, Int::class.javaPrimitiveType).apply { isAccessible = true }
        .newInstance(real, index)

    @Implementation fun close() {}

    @Implementation protected fun finalize() {}

    companion object {
        // Each open renderer's page sizes, read by its pages.
        internal val sizes: MutableMap<PdfRenderer, List<Pair<Int, Int>>> = java.util.Collections.synchronizedMap(java.util.WeakHashMap())
    }
}

@Implements(PdfRenderer.Page::class)
class PdfPageStandIn {
    private var size = 612 to 792

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        size = PdfRendererStandIn.sizes.getValue(renderer)[index]
    }

    @Implementation fun getWidth(): Int = size.first

    @Implementation fun getHeight(): Int = size.second

    @Implementation fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {}

    @Implementation fun close() {}

    @Implementation protected fun finalize() {}
}

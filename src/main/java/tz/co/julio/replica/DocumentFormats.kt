/*
 * Turns raw bytes into editor text and wraps text in a standalone HTML page. Decoding rejects
 * input over 1 MiB, malformed UTF-8 and text containing NUL characters, and html escapes markup
 * characters inside a pre block.
 */
package tz.co.julio.replica

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

object DocumentFormats {
    const val MAX_TEXT = 1024 * 1024

    fun html(text: String): String =
        "<!doctype html><html><head><meta charset=\"utf-8\"><title>Ciao document</title></head>" +
            "<body><pre>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") + "</pre></body></html>"

    fun validText(bytes: ByteArray): String {
        require(bytes.size <= MAX_TEXT) { "This text is too large for the lightweight editor. Open it with another app." }
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
        // A leading byte-order mark is dropped so it never reaches the editor.
        val text = decoder.decode(ByteBuffer.wrap(bytes)).toString().removePrefix("\uFEFF")
        require(!text.contains('\u0000')) { "This is not a plain-text document." }
        return text
    }
}

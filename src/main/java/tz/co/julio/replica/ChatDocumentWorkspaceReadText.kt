/*
 * Loads a copied file as editor text, refusing files over 1,048,576 bytes.
 */
package tz.co.julio.replica

import java.io.File

internal fun ReplicaApp.readTextForEditor(copy: File): String {
    require(copy.length() <= 1048576L) { "This text is too large for the lightweight editor. Use Open with." }
    return DocumentFormats.validText(copy.readBytes())
}

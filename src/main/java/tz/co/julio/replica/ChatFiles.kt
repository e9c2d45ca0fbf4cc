/*
 * Holds the attachment size cap, the MIME types offered by the picker, the types editable as text,
 * and a cleaner for output file names.
 */
package tz.co.julio.replica

object ChatFiles {
    /**
     * 30 MiB, which is 31,457,280 bytes.
     */
    const val MAX_BYTES = 30 * 1024 * 1024
    val pickerTypes = arrayOf(
        "image/*",
        "video/mp4",
        "video/webm",
        "audio/*",
        "application/pdf",
        "text/plain",
        "text/csv",
        "text/markdown",
        "application/json",
        "application/rtf",
        "application/msword",
        "application/vnd.ms-excel",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/vnd.oasis.opendocument.text",
        "application/vnd.oasis.opendocument.spreadsheet",
        "application/vnd.oasis.opendocument.presentation"
    )

    /**
     * Only exact matches count, so a suffix such as a charset parameter fails the check.
     */
    fun editableText(mime: String) = mime in setOf(
        "text/plain",
        "text/csv",
        "text/markdown",
        "application/json"
    )

    /**
     * Drops the last extension, replaces disallowed characters with underscores, and keeps 100
     * characters. For example, "Q3 report:final.docx" with "pdf" gives "Q3 report_final.pdf".
     */
    fun outputName(title: String, extension: String) =
        title.substringBeforeLast('.', title)
            .replace(Regex("[^a-zA-Z0-9 _.-]"), "_")
            .take(100)
            .ifBlank { "Replica-document" } + '.' + extension
}

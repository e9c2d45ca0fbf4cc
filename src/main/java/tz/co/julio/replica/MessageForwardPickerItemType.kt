package tz.co.julio.replica

// Maps a row index to the content type of the chat at that position.
internal class MessageForwardPickerItemType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException unless index is within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

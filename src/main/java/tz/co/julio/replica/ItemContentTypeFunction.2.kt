package tz.co.julio.replica

// Maps a lazy list index to the content type of the item at that index.
class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before contentType runs.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

package tz.co.julio.replica

// Maps a lazy list index to the key of the item at that index.
class OtherItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

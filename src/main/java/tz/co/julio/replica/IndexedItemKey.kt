/*
 * Turns a list index into the key of the item at that index.
 */
package tz.co.julio.replica

class IndexedItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}

/*
 * Maps a list index to the key of its item; an out-of-range index throws.
 */
package tz.co.julio.replica

class GroupCommentsItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int) = key(items[p1])
}

/*
 * Maps a list index to the content type of the item at that index.
 */
package tz.co.julio.replica

class GroupCommentsSecondItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(items[p1])
}

/*
 * Maps a list index to its item's content type through the given lookup.
 */
package tz.co.julio.replica

private class SmsThreadItemContent(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Adapts an item-based content-type function to index lookups over a fixed post list.
 */
package tz.co.julio.replica

import org.json.JSONObject

internal class GroupFeedContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

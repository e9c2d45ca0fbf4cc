/*
 * Turns an item-based key function into an index-based one over the given post list.
 */
package tz.co.julio.replica

import org.json.JSONObject

internal class GroupFeedKeyOf(
    private val key: (Any) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

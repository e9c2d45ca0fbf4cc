/*
 * Orders JSON items by sequence; getInt throws if an item lacks one.
 */
package tz.co.julio.replica

import org.json.JSONObject

class SendSequenceComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int = compareValues(
        (left as JSONObject).getInt("sequence"),
        (right as JSONObject).getInt("sequence"),
    )
}

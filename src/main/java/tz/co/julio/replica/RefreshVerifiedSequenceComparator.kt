/*
 * Orders JSON items by sequence; optInt makes missing sequences compare as 0.
 */
package tz.co.julio.replica

import org.json.JSONObject

class RefreshVerifiedSequenceComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int = compareValues(
        (left as JSONObject).optInt("sequence"),
        (right as JSONObject).optInt("sequence"),
    )
}

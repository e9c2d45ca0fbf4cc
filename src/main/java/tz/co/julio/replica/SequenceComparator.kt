/*
 * Orders JSON objects ascending by their sequence field, where a missing sequence counts as zero.
 */
package tz.co.julio.replica

import org.json.JSONObject

private class SequenceComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(a.optLong("sequence"), b.optLong("sequence"))
}

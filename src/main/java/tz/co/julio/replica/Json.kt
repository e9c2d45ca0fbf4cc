package tz.co.julio.replica

import org.json.JSONArray
import org.json.JSONObject

/** A JSON object from pairs; null becomes JSON null, and lists and maps become JSON arrays and objects. */
fun json(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { pairs.forEach { (name, value) -> put(name, JSONObject.wrap(value)) } }

/** The array's objects, in order; entries that are not objects are skipped. */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

@JvmName("objectsOf")
fun objects(array: JSONArray): List<JSONObject> = array.objects()

/** Whether the array holds the value. */
operator fun JSONArray.contains(value: Any?): Boolean = (0 until length()).any { opt(it) == value }

package tz.co.julio.replica

import org.json.JSONObject

// The Sparks extras in InboxState.extras: each extra's settings under its key, with "enabled".

/** Whether the Sparks extra is turned on. */
fun extraOn(extras: JSONObject?, key: String): Boolean = extras?.optJSONObject(key)?.optBoolean("enabled") == true

/** The extra's settings; empty when it has none. */
fun extra(extras: JSONObject?, key: String): JSONObject = extras?.optJSONObject(key) ?: JSONObject()

@JvmName("extraOnOf")
fun JSONObject?.extraOn(key: String): Boolean = extraOn(this, key)

@JvmName("extraOf")
fun JSONObject?.extra(key: String): JSONObject = extra(this, key)

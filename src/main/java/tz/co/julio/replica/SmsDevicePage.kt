/*
 * Holds one page of device SMS messages and an optional position for the next page.
 */
package tz.co.julio.replica

import org.json.JSONObject

data class SmsDevicePage(val messages: List<JSONObject>, val next: SmsPosition?)

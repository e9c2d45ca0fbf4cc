/*
 * Holds a message's date and id together as one position value.
 */
package tz.co.julio.replica

data class SmsPosition(val date: Long, val id: Long)

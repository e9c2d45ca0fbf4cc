/*
 * A link found in chat text: its character span and the URL to open.
 */
package tz.co.julio.replica

data class ChatLink(val start: Int, val end: Int, val url: String)

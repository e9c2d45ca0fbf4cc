/*
 * Turns a per-item content-type lambda into a lookup by list index.
 */
package tz.co.julio.replica

private fun itemContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index -> contentType(items[index]) }

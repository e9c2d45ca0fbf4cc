/*
 * Turns a per-item key lambda into a lookup by list index.
 */
package tz.co.julio.replica

private fun itemKey(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index -> key(items[index]) }

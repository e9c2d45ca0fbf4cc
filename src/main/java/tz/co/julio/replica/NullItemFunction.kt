/*
 * Holds a lambda that ignores its argument and always returns null.
 */
package tz.co.julio.replica

private val NullItemFunction: (Any?) -> Void? = { null }

/*
 * Content-type or key function that ignores its argument and always yields null.
 */
package tz.co.julio.replica

internal object GroupFeedNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}

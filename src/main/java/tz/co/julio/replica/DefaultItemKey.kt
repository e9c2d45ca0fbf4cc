/*
 * A function object that ignores its argument and always returns null.
 */
package tz.co.julio.replica

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}

/*
 * Item function that returns null for any item passed in.
 */
package tz.co.julio.replica

object GroupCommentsItemsNullKey : (Any?) -> Nothing?  {
    override fun invoke(p1: Any?): Nothing? = null
}

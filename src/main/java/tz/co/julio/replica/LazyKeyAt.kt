package tz.co.julio.replica

/** Looks up the key of the item at a list index. */
internal class LazyKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}

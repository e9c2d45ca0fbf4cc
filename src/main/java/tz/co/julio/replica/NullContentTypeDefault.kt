package tz.co.julio.replica

internal object NullContentTypeDefault : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}

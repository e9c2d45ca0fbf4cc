package tz.co.julio.replica

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}

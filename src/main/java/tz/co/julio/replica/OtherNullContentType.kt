package tz.co.julio.replica

// Default content type for lazy list items: always null.
object OtherNullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type, whatever it holds.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

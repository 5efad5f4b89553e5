package chat.qrm

/** LazyColumn's default `contentType = { null }`. */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items in one content type.
     */
    override fun invoke(o: Any?): Nothing? = null
}

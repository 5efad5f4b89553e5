package chat.qrm

/**
 * Always yields null, whatever item it is given.
 */
internal object TribeNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

package chat.qrm

/**
 * Always yields null, whatever item it is given.
 */
internal object TribeNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}

package chat.qrm

/**
 * Always yields null, whatever item it is given.
 */
internal object PickerDialogNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}

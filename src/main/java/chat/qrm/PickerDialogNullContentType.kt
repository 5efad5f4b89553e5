/*
 * Maps any item, null included, to a null content type.
 */
package chat.qrm

internal object PickerDialogNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

/*
 * Content-type lambda that returns null for every item, giving all rows the same type.
 */
package chat.qrm

object CountryPickerNullContentType : (Any?) -> Any? {

    public override fun `invoke`(item: Any?): Any? {
        return null
    }
}

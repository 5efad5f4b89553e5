/*
 * Adapts an item-based content-type lambda to an index-based one by looking up items[index].
 */
package chat.qrm

class CountryPickerItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<String>) : (Int) -> Any? {

    public override fun `invoke`(index: Int): Any? {
        return contentType.`invoke`(items[index])
    }
}

/*
 * Turns an item-based key lambda into an index-based one via items[index].
 */
package chat.qrm

class CountryPickerItemsKey(private val key: (Any?) -> Any, private val items: List<String>) : (Int) -> Any {

    public override fun `invoke`(index: Int): Any {
        return key.`invoke`(items[index])
    }
}

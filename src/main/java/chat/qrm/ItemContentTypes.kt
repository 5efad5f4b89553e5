/*
 * Turns a grid index into the content type of the item at that position in items.
 */
package chat.qrm

class ItemContentTypes(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

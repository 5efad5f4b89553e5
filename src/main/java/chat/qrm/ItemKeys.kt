/*
 * Turns a grid index into the key of the item at that position in items.
 */
package chat.qrm

class ItemKeys(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

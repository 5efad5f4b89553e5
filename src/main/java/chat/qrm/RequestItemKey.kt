/*
 * Builds a lazy-list key by passing the index and its item to key.
 */
package chat.qrm

internal class RequestItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }

}

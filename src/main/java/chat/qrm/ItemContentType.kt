/*
 * Maps a list index to a content type by applying contentType to that item.
 */
package chat.qrm

internal class ItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<ThreadItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

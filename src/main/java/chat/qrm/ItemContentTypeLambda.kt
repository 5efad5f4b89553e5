package chat.qrm

/** Expose a (Int) -> Any? content-type function to a lazy list via an index lambda. */

internal class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * A null from contentType is returned unchanged as the item's content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

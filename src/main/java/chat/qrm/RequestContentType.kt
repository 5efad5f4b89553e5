/*
 * Returns a null content type for every index of items.
 */
package chat.qrm

internal class RequestContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE")
        val entry = items[index]
        return null
    }

}

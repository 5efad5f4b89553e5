/*
 * Maps an index to the contentType callback applied to that tag.
 */
package chat.qrm

internal class TribeItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

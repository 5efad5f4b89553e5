/*
 * Maps an index to the key callback applied to that tag.
 */
package chat.qrm

private class TribeItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}

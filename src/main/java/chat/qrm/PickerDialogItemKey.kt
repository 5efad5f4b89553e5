/*
 * Maps an index to the key callback applied to that pair.
 */
package chat.qrm

private class PickerDialogItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}

/*
 * Maps an index to contentType applied to that index's pair.
 */
package chat.qrm

internal class PickerDialogItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

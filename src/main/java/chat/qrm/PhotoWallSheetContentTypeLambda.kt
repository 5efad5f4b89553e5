/*
 * Adapts a per-photo content-type function to an index-based callback by looking up each index in
 * items.
 */
package chat.qrm

internal class PhotoWallSheetContentTypeLambda(
    private val contentType: (WallPhoto) -> Any?,
    private val items: List<WallPhoto>,
) : (@ParameterName(name = "index") Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? = contentType(items.get(index))
}

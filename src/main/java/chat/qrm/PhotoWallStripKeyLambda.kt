/*
 * Turns a per-photo key function into an index-based key callback by reading the photo at each
 * index from items.
 */
package chat.qrm

internal class PhotoWallStripKeyLambda(
    private val key: (WallPhoto) -> Any,
    private val items: List<WallPhoto>,
) : (@ParameterName(name = "index") Int) -> Any {
    override fun invoke(
        index: Int,
    ): Any = key(items.get(index))
}

/*
 * Renders the room line at an index and marks it as the user's own when its sender matches the
 * client address.
 */
package chat.qrm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LineItemContent(private val items: List<Any?>, private val client: QrmClient) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Any item at this index that is not a RoomLine throws ClassCastException.
        val line = items[i] as RoomLine
        // Only chat lines can count as own; other line kinds always pass false.
        RoomLineView(line, line is RoomLine.Chat && line.from == client.address)
    }
}

/*
 * Draws the lazy list row at an index as a RoomCard for that pair's room and code, and a tap
 * passes the room to onEnter.
 */
package chat.qrm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class RoomItemContent(
    val items: List<Pair<String, RoomInfo>>,
    val onEnter: (RoomInfo) -> Unit
) : @Composable ((LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {

        val (code, room) = items[index]
        RoomCard(room, code) { onEnter(room) }

    }
}

/*
 * Draws the grid cell for the member at a given index of items as a StageCell. The cell is marked
 * as self when the member's address equals host, and as having video when its address is in
 * withVideo.
 */
package chat.qrm

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class GridItemContent(
    private val items: List<RoomMember>,
    private val host: String,
    private val withVideo: Set<String>,
    private val session: RoomSession,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // items[index] throws for an out-of-range index, so the grid's item count must equal
        // items.size.
        val member = items[index]
        // Tapping the cell writes this member's address into session.focused.
        StageCell(
            address = member.address,
            nick = member.nick,
            isSelf = member.address == host,
            hasVideo = member.address in withVideo,
            speaking = member.speaking,
            receiver = session.receiver,
            modifier = Modifier.aspectRatio(stageAspect()),
            onClick = { session.focused = member.address },
        )
    }
}

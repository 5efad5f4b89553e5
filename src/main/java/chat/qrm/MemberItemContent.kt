/*
 * Renders the room member at an index as a chip. It passes the host flag, a grant toggle and a
 * video-grant callback for that member.
 */
package chat.qrm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class MemberItemContent(private val items: List<Any?>, private val rooms: RoomBridge) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val member = items[i] as RoomMember
        val host = rooms.isHost
        // Keyed on rooms and member, so one ToggleGrant is reused across recompositions until
        // either changes.
        val toggle = remember(rooms, member) { ToggleGrant(rooms, member) }
        // Flips video by sending the opposite of the member's current video flag.
        MemberChip(member, host, toggle) { rooms.grantVideo(member.address, !member.video) }
    }
}

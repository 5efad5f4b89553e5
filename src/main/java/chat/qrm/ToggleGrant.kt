/*
 * Callback that sends the opposite of the captured member's granted flag for that member's
 * address.
 */
package chat.qrm

internal class ToggleGrant(private val rooms: RoomBridge, private val member: RoomMember) : () -> Unit {
    override fun invoke() {
        rooms.grant(member.address, !member.granted)
    }
}

package chat.qrm

/** One participant, in the shape the roster needs. */
data class RoomMember(
    val address: String,
    val nick: String,
    val speaking: Boolean,
    val hand: Boolean,
    val granted: Boolean = false,
    val video: Boolean = false,
)

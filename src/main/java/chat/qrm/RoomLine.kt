/*
 * Defines the three kinds of room feed line; each line's id becomes its feed entry's key.
 */
package chat.qrm

/** A line in a room's feed. */
sealed class RoomLine(val id: String) {
    class Notice(id: String, val text: String) : RoomLine(id)
    /**
     * Only chat lines form runs, which group consecutive lines with the same from.
     */
    class Chat(
        id: String,
        val from: String,
        val nick: String,
        val text: String,
        val viaOwner: Boolean,
    ) : RoomLine(id)

    class Gift(id: String, val from: String, val nick: String, val kind: String, val amount: Int, val paid: Boolean) :
        RoomLine(id)
}

package chat.qrm

/**
 * One chat message, in a conversation or a held request. [id] is the engine's id (or a demo id),
 * and [at] is when this phone saw it, in epoch milliseconds.
 */
data class Message(
    val id: String,
    val direction: Direction,
    val body: String,
    val state: DeliveryState,
    val at: Long = System.currentTimeMillis(),
)

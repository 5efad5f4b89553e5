package chat.qrm

// One thing the transcript can show: a message line, or a divider marker.
sealed class ThreadItem {
    /**
     * The prefix keeps marker keys apart from message ids; markers with equal times share a key.
     */
    val key: String
        get() = when (this) {
            is Marker -> "marker-$at"
            is Line -> message.id
        }

    data class Line(val message: Message, val run: ChatRun) : ThreadItem()

    // A divider placed at a point in time.
    data class Marker(val at: Long) : ThreadItem()
}

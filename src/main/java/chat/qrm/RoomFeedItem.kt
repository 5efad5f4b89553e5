package chat.qrm

/** A feed entry: a line, or a silence long enough to be worth saying so. */
sealed class RoomFeedItem {
    /** A stable key for the entry. */
    val key: String
        get() = when (this) {
            is Marker -> "marker-$at"
            is Line -> line.id
        }

    /**
     * The key is the line's id, so lines must have distinct ids to keep keys distinct.
     */
    data class Line(val line: RoomLine, val run: ChatRun) : RoomFeedItem()

    /**
     * The key is built from [at], so two markers share a key only if their times are equal.
     */
    data class Marker(val at: Long) : RoomFeedItem()
}

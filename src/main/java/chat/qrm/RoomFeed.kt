package chat.qrm

/**
 * Turns the room's lines into the feed they are read as: time markers before
 * long silences, and consecutive chat lines from the same sender grouped into runs.
 */
object RoomFeed {

    /**
     * @param at when a line was seen, in milliseconds.
     */
    fun items(lines: List<RoomLine>, at: (RoomLine) -> Long): List<RoomFeedItem> {
        val out = mutableListOf<RoomFeedItem>()
        for (i in lines.indices) {
            val line = lines[i]
            val previous = lines.getOrNull(i - 1)

            // A silence longer than 30 minutes gets a marker.
            val gapLong = previous == null ||
                at(line) - at(previous) > ChatThread.MARKER_GAP_MS

            // The first line always gets a marker, because it has no previous line.
            if (gapLong) out += RoomFeedItem.Marker(at(line))

            // A marker always opens a new run, even for the same sender.
            val opens = gapLong || !continues(previous, line, at)
            // This looks ahead with the same 5-minute rule, so the last line always closes its
            // run.
            val closes = !continues(line, lines.getOrNull(i + 1), at)
            out += RoomFeedItem.Line(line, ChatRun(opens, closes))
        }
        return out
    }

    /**
     * Whether [b] continues [a]'s run: both chat lines from the same sender,
     * no more than 5 minutes apart.
     */
    private fun continues(a: RoomLine?, b: RoomLine?, at: (RoomLine) -> Long): Boolean {
        if (a !is RoomLine.Chat || b !is RoomLine.Chat) return false
        if (a.from != b.from) return false
        return at(b) - at(a) <= ChatThread.RUN_GAP_MS
    }
}

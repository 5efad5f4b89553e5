package chat.qrm

import org.json.JSONObject

/** What a room is, as shared. */
data class RoomInfo(
    val roomId: String,
    val host: String,
    val title: String,
    val mode: String,
    val cell: String?,
    /** Seats taken; 0 when absent. */
    val members: Int,
) {
    /** The room's join address: the host and the room id. */
    val joinLine: String get() = "$host?room=$roomId"

    companion object {
        /**
         * Missing keys never throw. Strings become "", members becomes 0, mode becomes "chat", and
         * an empty or missing cell becomes null.
         */
        fun from(o: JSONObject) = RoomInfo(
            roomId = o.optString("room_id"),
            host = o.optString("host"),
            title = o.optString("title"),
            mode = o.optString("mode", "chat"),
            cell = o.optString("cell").ifEmpty { null },
            members = o.optInt("members"),
        )
    }
}

package chat.qrm

/** Position of one chat line inside a run of consecutive lines from the same party. */
data class ChatRun(val first: Boolean = true, val last: Boolean = true)

package chat.qrm

/**
 * Two values only, so a when over Direction needs no else branch.
 */
internal enum class Direction { Incoming, Outgoing }

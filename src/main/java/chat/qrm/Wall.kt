package chat.qrm

/**
 * Limits only; nothing in this object enforces them.
 */
object Wall {
    /** Maximum photos on a wall. */
    const val MAX: Int = 52

    /** Maximum caption length. */
    const val MAX_CAPTION: Int = 280
}

package chat.qrm

/** The reaction vocabulary. */
object Reactions {
    val kinds = listOf("heart", "up", "rose")
}

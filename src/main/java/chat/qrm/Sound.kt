package chat.qrm

/** Procedural UI sounds. Nothing plays while [enabled] is false. */
enum class Sound {
    BuddyIn, BuddyOut, Sent, Received, Proven;

    /**
     * enabled is checked on every call, so toggling affects the next play.
     */
    fun play() { if (enabled) Synth.play(this) }

    companion object { var enabled: Boolean = true }
}

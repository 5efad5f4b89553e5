/*
 * Supplies fixed data for demo mode: a local address, one buddy, a four-message thread and replies
 * chosen from a list of four. thread builds a new list on each call. reply always returns the same
 * answer for the same text, because it chooses by the hash of the body.
 */
package chat.qrm

/**
 * Demo mode: a simulated buddy, a canned conversation and canned replies.
 */
object Demo {
    /** Placeholder address for this device while in demo mode. */
    const val ADDRESS = "qrm://12D3KooWDemoLocalDeviceAddressNotARealKeyPair00"
    const val BUDDY_NAME = "Sarah (demo)"

    val buddy = Buddy("qrm://12D3KooWDemoSarahAddressNotARealKeyPair000000")

    private val replies = listOf(
        "that came straight over the relay",
        "still here",
        "I got that live because there's no inbox",
        "try turning demo off and scanning a real code",
    )

    fun thread(): List<Message> = listOf(
        Message("demo-1", Direction.Incoming, "scanned your code", DeliveryState.Delivered),
        Message("demo-2", Direction.Outgoing, "got it. you're my first buddy", DeliveryState.Delivered),
        Message("demo-3", Direction.Incoming, "you didn't need an account or phone number", DeliveryState.Delivered),
        Message("demo-4", Direction.Outgoing, "messages aren't stored. if I go offline, this stops working", DeliveryState.Undelivered),
    )

    /**
     * floorMod keeps the index between 0 and 3 even when hashCode is negative, where % would give
     * a negative index and throw.
     */
    fun reply(body: String): String = replies[Math.floorMod(body.hashCode(), replies.size)]
}

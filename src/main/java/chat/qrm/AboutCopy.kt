/*
 * Holds fixed explanatory text as compile-time string constants in one object, with no logic or
 * state. Each feature point pairs a _TITLE constant with a _BODY constant under the same stem, and
 * the remaining constants are standalone paragraphs and lines.
 */
package chat.qrm

/** Long-form explainer copy. */
object AboutCopy {
    /**
     * Joining literals with + is still a constant expression, so const val is allowed. Each piece
     * except the last ends with a space so the sentences don't run together when joined.
     */
    const val LEAD =
        "Parkbench.example is the new social network for secure, private chat, streaming, photos, and more, " +
        "completely hosted on your device. Peer-to-peer how it always should have been."

    /**
     * The six POINT_ pairs share the TITLE/BODY naming, so a title and its body are found by the
     * same stem.
     */
    const val POINT_AGENTS_TITLE = "People And Agents"
    const val POINT_AGENTS_BODY =
        "Use private, secure agent-to-agent and machine-to-machine messaging, notifications, and file transfer. " +
        "Create peer-to-peer, serverless group chats with humans and agents together."

    const val POINT_KEYS_TITLE = "Private Keys"
    const val POINT_KEYS_BODY =
        "Messages are securely delivered to a registered private key. Change, export, import, or back up your private key."

    const val POINT_BUDDIES_TITLE = "Buddy List"
    const val POINT_BUDDIES_BODY =
        "Keep friends and family close on your buddy list, and create a private group chat for your next friends' trip."

    const val POINT_ACCESS_TITLE = "Your Access"
    const val POINT_ACCESS_BODY =
        "When you broadcast or create a room, you configure who can join."

    const val POINT_DEVICE_TITLE = "Your Device"
    const val POINT_DEVICE_BODY =
        "Everything is hosted privately and securely on your device, with no server or service gobbling up your data in between."

    const val POINT_LIFE_TITLE = "Proof Of Life"
    const val POINT_LIFE_BODY =
        "Parkbench.example leverages biometric keys as a proof of life mechanism, helping you tell an AI music DJ from a likely human."

    /**
     * The $ before a digit stays literal because a Kotlin string template needs an identifier or a
     * brace after $. Putting a letter straight after it would turn it into a template. Prices are
     * plain text here and are not computed anywhere.
     */
    const val RESERVE_NAME =
        "Reserve a display name and get verified for $2.99/mo."

    const val RESERVE_ROOM =
        "Reserve a room name and put your brand or business on the map for $74.99/mo."

    /**
     * The four sentences are joined into one paragraph, so keep the trailing spaces when editing
     * any piece.
     */
    const val SMALL_PRINT =
        "When a device cannot connect peer-to-peer, a small relay node transfers end-to-end encrypted traffic to the participant. " +
        "Everything is transitory; nothing is stored or inspected on parkbench.example servers. " +
        "There are no ads because it costs us very little to operate. We built this for the people. " +
        "Have feedback and ideas? Share them with us."

    const val USES =
        "Great for one-on-one messaging, group chats, clubs, public spaces, live streaming, and more."

    /**
     * A single-line literal needs no joining.
     */
    const val CLOSING = "Parkbench.example, the voice of the people."
}

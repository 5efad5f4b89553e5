package chat.qrm

/** This phone's link to the relay: at rest, starting, or reachable. */
enum class LinkState { Offline, Connecting, Online }

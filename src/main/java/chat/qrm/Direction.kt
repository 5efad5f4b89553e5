/*
 * Enum with two values marking something as incoming or outgoing.
 */
package chat.qrm

enum class Direction { Incoming, Outgoing }

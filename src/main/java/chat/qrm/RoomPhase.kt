/*
 * Lists the four phases a room can be in; no transitions are defined.
 */
package chat.qrm

enum class RoomPhase { Idle, Joining, Live, Hosting }

package chat.qrm

/**
 * How the room is presented: not at all, full, as a mini tile, or in the
 * system picture-in-picture window.
 */
enum class RoomPresentation { None, Full, Mini, SystemPip }

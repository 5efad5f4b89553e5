package chat.qrm

/**
 * This is a compile-time constant, so changing it needs a rebuild.
 */
const val TIPS_ENABLED = false

package chat.qrm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Process-wide record of which blurred media have been revealed. Media marked
 * NSFW are tracked separately from unmarked ones.
 */
object MediaReveal {
    /**
     * Sets are replaced rather than changed in place, so Compose sees each update.
     */
    private var revealed by mutableStateOf<Set<String>>(emptySet())
    private var confirmed by mutableStateOf<Set<String>>(emptySet())

    /** Blur everything marked NSFW regardless of reveals. */
    var alwaysBlurNsfw by mutableStateOf(false)

    /**
     * A marked id is revealed only if it was confirmed and alwaysBlurNsfw is off; unmarked reveals
     * never count for it.
     */
    fun isRevealed(id: String, marked: Boolean): Boolean =
        !(marked && alwaysBlurNsfw) && if (marked) id in confirmed else id in revealed

    fun reveal(id: String, marked: Boolean) {
        if (marked) {
            // The reveal is dropped, not stored, so turning alwaysBlurNsfw off later does not
            // unblur it.
            if (alwaysBlurNsfw) return
            confirmed = confirmed + id
        } else {
            revealed = revealed + id
        }
    }

    /** Re-engage every blur. */
    fun clear() {
        revealed = emptySet()
        confirmed = emptySet()
    }
}

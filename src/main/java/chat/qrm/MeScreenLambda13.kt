package chat.qrm

import androidx.compose.runtime.Composer

/** Forwards its captured arguments, the composer and the change flags to [meScreenBody]. */
class MeScreenLambda13(
    val client: QrmClient,
    val store: BuddyStore,
    val bridge: BulletinBridge,
    val billing: Billing,
    val text: String,
    val onOpen: (Any?) -> Unit,
    val onClose: (Any?) -> Unit,
    val onSelect: (Any?) -> Unit,
    val flag: Boolean,
    val onChange: (Any?) -> Unit,
    val onDismiss: () -> Unit,
    val onAction: (Any?, Any?) -> Unit,
    val onRefresh: () -> Unit,
    val index: Int,
    val count: Int
): (Composer, Int) -> Unit {
    /**
     * Arguments go to meScreenBody by position, composer and change flags last. Several callbacks
     * share a type, so a reordered field would still compile and wire the wrong one.
     */
    override operator fun invoke(composer: Composer, changed: Int) {
        meScreenBody(client, store, bridge, billing, text, onOpen, onClose, onSelect, flag, onChange, onDismiss, onAction, onRefresh, index, count, composer, changed)
    }
}

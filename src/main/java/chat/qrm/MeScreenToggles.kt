package chat.qrm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The card with the accept-unknown, stay-online and demo toggles, drawn as a list item. */
internal class MeScreenToggles(
    private val client: QrmClient,
    private val onAcceptUnknown: (Boolean) -> Unit,
    private val store: BuddyStore,
    private val onStayOnline: (Boolean) -> Unit,
    private val demo: Boolean,
    private val onDemo: (Boolean) -> Unit,
) {
    /**
     * Drawn as one lazy list item. Each toggle's state lives with the caller.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        Glass(Modifier.fillMaxWidth()) {
            // The checked values are read from the client and the store, not held here. A tap only
            // reports the new value through its callback.
            ToggleRow(
                "Accept requests",
                "A stranger's first message shows up here for you to accept or ignore",
                checked = client.acceptUnknown,
            ) { onAcceptUnknown(it) }
            ToggleRow(
                "Stay online in background",
                "A quiet notification keeps you reachable",
                checked = store.stayOnline,
            ) { onStayOnline(it) }
            ToggleRow(
                "Demo mode",
                "Use a simulated buddy without a network connection",
                checked = demo,
            ) { onDemo(it) }
        }
    }
}

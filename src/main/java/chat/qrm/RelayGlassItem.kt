package chat.qrm

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class RelayGlassItem(
    private val compactButton: Modifier,
    private val relay: String,
    private val onRelay: (String) -> Unit,
    private val client: QrmClient,
    private val demo: Boolean,
    private val store: BuddyStore,
) {
    @Composable fun LazyItemScope.Content() {
        // Remembered per item, so the delete flag survives recomposition but resets to closed once
        // this item leaves composition. It is passed down so the body can open and close it.
        val deleteOpen = remember { mutableStateOf(false) }
        Glass(modifier = Modifier.fillMaxWidth()) {
            RelayGlassBody(
                compactButton = compactButton,
                relay = relay,
                onRelay = onRelay,
                client = client,
                demo = demo,
                store = store,
                deleteOpen = deleteOpen,
            )
        }
    }
}

/** The relay field and the Go online / Go offline button, as in [MeScreenAdvanced]. */
@Composable
private fun RelayGlassBody(
    compactButton: Modifier,
    relay: String,
    onRelay: (String) -> Unit,
    client: QrmClient,
    demo: Boolean,
    store: BuddyStore,
    deleteOpen: MutableState<Boolean>,
) {
    Label(Copy.RELAY)
    Spacer(Modifier.height(6.dp))
    GlassInput(relay, onRelay, Copy.RELAY_PLACEHOLDER, Modifier.fillMaxWidth(), enabled = !client.isRunning && !demo, mono = true)
    Spacer(Modifier.height(12.dp))
    PillButton(
        if (client.isRunning) "Go offline" else "Go online",
        { if (client.isRunning) client.stop() else client.start(relay, store.buddies.map { it.address }) },
        modifier = compactButton,
        primary = !client.isRunning,
        enabled = !demo,
    )
}

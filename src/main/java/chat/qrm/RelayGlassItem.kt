package chat.qrm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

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

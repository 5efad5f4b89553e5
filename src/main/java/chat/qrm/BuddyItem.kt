package chat.qrm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class BuddyItem(
    private val items: List<Any?>,
    private val client: QrmClient,
    private val onOpen: (Buddy) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each item must be a Buddy, or this cast throws.
        val buddy = items[index] as Buddy
        BuddyRow(
            buddy = buddy,
            present = client.presence[buddy.address] == true,
            preview = client.messages(buddy.address).lastOrNull(),
            profiles = client.bulletin.profiles,
            onClick = { onOpen(buddy) },
        )
    }

}

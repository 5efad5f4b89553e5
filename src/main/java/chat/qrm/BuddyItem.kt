/*
 * Renders the buddy at an index of a shared list as a row, with presence, latest message and known
 * profiles taken from the client.
 */
package chat.qrm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class BuddyItem(
    private val items: List<Any?>,
    private val client: QrmClient,
    private val onOpen: (Buddy) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val buddy = items[index] as Buddy
        // A missing presence entry counts as offline.
        BuddyRow(
            buddy = buddy,
            online = client.presence[buddy.address] == true,
            last = client.messages(buddy.address).lastOrNull(),
            known = client.bulletin.profiles,
            onClick = { onOpen(buddy) },
        )
    }

}

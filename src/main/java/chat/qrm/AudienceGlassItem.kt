/*
 * Shows the audience editor as a full-width Glass card inside a lazy list item. The editor reads
 * the shared audience state, and each edit writes the new value straight back to that state.
 */
package chat.qrm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Suppress("ktlint", "detekt")
internal class AudienceGlassItem(private val store: BuddyStore, private val client: QrmClient, private val audienceState: MutableState<Audience>) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // The LazyItemScope argument is never read. Buddies come from the store, and only the
        // client's favourite rooms are offered.
        Glass(Modifier.fillMaxWidth()) { AudienceEditor(audienceState.value, { audienceState.value = it }, buddies = store.buddies, rooms = client.rooms.favourites) }
    }
}

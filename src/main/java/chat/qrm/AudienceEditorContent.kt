package chat.qrm

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Composable content for a ColumnScope slot. The scope argument is never read.
 */
@Suppress("ktlint", "detekt")
private class AudienceEditorContent(private val store: BuddyStore, private val client: QrmClient, private val audienceState: MutableState<Audience>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Each edit replaces audienceState's value, which recomposes the editor with it. Nothing
        // is saved from here.
        AudienceEditor(audienceState.value, { audienceState.value = it }, buddies = store.buddies, rooms = client.rooms.favourites)
    }
}

/*
 * Draws a glass card with a switch that limits shown content to buddies, plus a button for adding
 * a buddy by hand. The switch reads its checked state from BuddyStore, and each toggle writes back
 * to the store first. Only when the switch is turned on while the client is room host does the
 * handler also withdraw audio and video grants from roster members who are not buddies.
 */
package chat.qrm

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MeScreenBuddyItem(
    private val onAddBuddy: () -> Unit,
    private val compactButton: Modifier,
    private val store: BuddyStore,
    private val client: QrmClient,
) {
    @Composable
    fun LazyItemScope.Content() {
        Glass(Modifier.fillMaxWidth()) {
            SettingRow("Only show content from my buddies") {
                // The handler is rebuilt only when the store or client instance changes.
                val onChange = remember(store, client) {
                    { it: Boolean ->
                        store.onlyBuddyContent(it)
                        // As host, revoke audio and video grants of room members who are not buddies
                        if (it && client.rooms.isHost) {
                            // Building a set makes each roster check a single lookup. For example,
                            // buddies A and B with roster A, C, D leave only C and D to process.
                            val buddyAddresses = store.buddies.map { buddy -> buddy.address }.toSet()
                            for (member in client.rooms.roster.filterNot { other -> other.address in buddyAddresses }) {
                                // Each grant is withdrawn only if the member holds it. Turning the
                                // switch off calls neither method, so nothing is restored.
                                if (member.granted) client.rooms.grant(member.address, false)
                                if (member.video) client.rooms.grantVideo(member.address, false)
                            }
                        }
                    }
                }
                Switch(checked = store.onlyBuddyContent, onCheckedChange = onChange)
            }
            Spacer(Modifier.height(12.dp))
            PillButton(text = "Add buddy manually", onClick = onAddBuddy, modifier = compactButton)
        }
    }
}

/*
 * Draws a list-item card whose remembered "advanced" flag reveals a relay address field and a
 * button that starts or stops the client. The relay text belongs to the caller: the field shows
 * relay and sends each edit to onRelay, so the card itself holds only the expand flag. Going
 * online passes the current relay and the address of every buddy in store to client.start.
 */
package chat.qrm

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The card with the "How it works" button and, behind an "Advanced" toggle that starts
 * collapsed, the relay multiaddr field and the Go online / Go offline button. Drawn as a
 * list item. */
internal class MeScreenAdvanced(
    private val onInfo: () -> Unit,
    private val relay: String,
    private val onRelay: (String) -> Unit,
    private val client: QrmClient,
    private val demo: Boolean,
    private val store: BuddyStore,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        // Kept with remember, not saved state, so the section comes back collapsed whenever this
        // item is composed afresh.
        var advanced by remember { mutableStateOf(false) }
        Glass(Modifier.fillMaxWidth()) {
            PillButton("How it works", onInfo)
            Spacer(Modifier.height(12.dp))
            PillButton(if (advanced) "Hide advanced" else "Advanced", { advanced = !advanced })
            if (advanced) {
                Spacer(Modifier.height(12.dp))
                Label("Relay")
                Spacer(Modifier.height(6.dp))
                // The field accepts input only while the client is stopped and demo mode is off.
                GlassInput(
                    value = relay,
                    onValueChange = onRelay,
                    placeholder = "Relay multiaddr",
                    enabled = !client.isRunning && !demo,
                    mono = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                // The lambda is rebuilt when client, relay or store changes, so a start uses the
                // relay from the latest recomposition. isRunning is checked at click time, so each
                // click toggles between stop and start.
                val onRelayClick: () -> Unit = remember(client, relay, store) {
                    {
                        if (client.isRunning) client.stop()
                        else client.start(relay, store.buddies.map { it.address })
                    }
                }
                // In demo mode the button is disabled in both states; otherwise the "Go online"
                // state is drawn as primary.
                PillButton(
                    if (client.isRunning) "Go offline" else "Go online",
                    onRelayClick,
                    primary = !client.isRunning,
                    enabled = !demo,
                )
            }
        }
    }
}

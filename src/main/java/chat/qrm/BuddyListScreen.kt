/*
 * Draws the chat list screen: a header with a link-status dot and a scan button, then either an
 * empty-state card or a lazy list with incoming requests above buddies. Each composition reads
 * buddies from the store, and presence, requests and link state from the client, then re-sorts
 * both lists. Taps are handed to the caller through the callbacks, and the function keeps no state
 * of its own.
 */
package chat.qrm

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ======================= Buddy list =======================
@Composable
fun BuddyListScreen(
    client: QrmClient,
    store: BuddyStore,
    onBuddyClick: (Buddy) -> Unit,
    onRequest: (String) -> Unit,
    onScan: () -> Unit,
    onInfo: () -> Unit
) {
    val t = tokens
    // Only a presence value of exactly true sorts a buddy first, so a missing entry counts as
    // offline; for example, "bo" online, "Al" offline and "cy" with no entry order as bo, Al, cy,
    // since names are compared lowercased.
    val buddies = store.buddies
    // Online buddies first, then by display name.
    val sorted = buddies.sortedWith(
        compareByDescending<Buddy> { client.presence[it.address] == true }
            .thenBy { PersonName.text(it.address).lowercase() })
    // Sorting by key gives requests a stable order across recompositions, whatever order the map
    // iterates in.
    val inbound = client.requests.entries.sortedBy { it.key }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        PaneHeader(
            "Chats",
            leading = {
                Row(
                    Modifier.clickable(onClick = onInfo),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Any link state other than Online shows the dot as offline, and tapping the
                    // whole row calls onInfo.
                    PresenceDot(client.link == LinkState.Online)
                }
            },
            trailing = { RoundIconButton(Icons.Filled.QrCodeScanner, "Scan", onScan, enabled = true) }
        )
        // The empty card appears only when both lists are empty, so one pending request with zero
        // buddies still shows the list.
        if (sorted.isEmpty() && inbound.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Glass {
                    Text(
                        "No buddies yet", color = t.text, style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.height(4.dp))
                    Caption("Scan a code to add a buddy.")
                }
            }
        } else {
            // The bottom padding comes from the inset so the last row can scroll clear of the
            // bottom bar.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 16.dp, end = 16.dp,
                    bottom = LocalBottomBarInset.current
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Incoming buddy requests, each with Accept and Ignore.
                items(
                    inbound.size,
                    key = RequestItemKey({ _, r -> "request-" + (r as Map.Entry<*, *>).key }, inbound),
                    contentType = RequestContentType(inbound),
                ) { RequestItem(inbound, onRequest, client)(this, it) }
                // Rows are keyed by address so each buddy keeps its row state when presence
                // changes reorder the list.
                items(
                    sorted.size,
                    key = BuddyItemKey({ _, b -> (b as Buddy).address }, sorted),
                    contentType = BuddyContentType(sorted),
                ) { BuddyItem(sorted, client, onBuddyClick)(this, it) }
            }
        }
    }
}

/*
 * Lays out a buddy list: an optional requests section followed by buddy cards. buddyListContent
 * returns a LazyListScope lambda that a lazy list runs as its content. Request rows pass Accept to
 * a caller callback but send Ignore straight to client.ignore. Each buddy row reads presence, that
 * buddy's latest conversation message and the bulletin profiles from the client at composition
 * time. RequestRow and BuddyRow only draw a card and report taps, holding no state of their own.
 */
package chat.qrm

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Keys in one lazy list must be distinct. Headers use fixed strings, requests use "request-" plus
 * the address, and buddies use the bare address.
 */
private fun buddyListContent(
    requests: List<Map.Entry<String, Message>>,
    buddies: List<Buddy>,
    onAccept: (String) -> Unit,
    client: QrmClient,
    onOpen: (Buddy) -> Unit,
): LazyListScope.() -> Unit = {
    if (requests.isNotEmpty()) {
        // The requests header shows only when at least one request exists.
        item(key = "requests-header") {
            Text(
                "Requests",
                color = tokens.textSecondary,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The "request-" prefix keeps a request row's key from clashing with a buddy row keyed by
        // the same address.
        itemsIndexed(
            requests,
            key = { _, r -> "request-${r.key}" },
        ) { _, request ->
            val (addr, last) = request
            // Accept defers to the caller, while Ignore acts on the client directly, so an ignore
            // needs nothing from the screen.
            RequestRow(
                address = addr,
                last = last,
                onAccept = { onAccept(addr) },
                onIgnore = { client.ignore(addr) },
            )
        }
        // The buddies header is emitted only inside the requests branch, so it appears only to
        // separate the two sections. With no requests, buddies are listed without a header.
        if (buddies.isNotEmpty()) {
            // The buddies header is added only when requests exist and there are buddies to list
            // below it.
            item(key = "buddies-header") {
                Text(
                    "Buddies",
                    color = tokens.textSecondary,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
    itemsIndexed(
        buddies,
        key = { _, buddy -> buddy.address },
    ) { _, buddy ->
        val peerId = buddy.address
        // The latest message by timestamp, or null when there is no conversation or it is empty.
        BuddyRow(
            buddy = buddy,
            online = client.presence[peerId] == true,
            last = client.conversations[peerId]?.maxByOrNull { it.at },
            known = client.bulletin.profiles,
            onClick = { onOpen(buddy) },
        )
    }
}

@Composable
internal fun RequestRow(address: String, last: Message?, onAccept: () -> Unit, onIgnore: () -> Unit) {
    Glass(Modifier.fillMaxWidth(), padding = 16.dp) {
        Text(Brand.mask(address), color = tokens.text, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleMedium)
        // With no message, the caption is an empty string rather than missing, so every request
        // card keeps the same layout.
        Caption(last?.body.orEmpty(), maxLines = 2)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            PillButton("Accept", onAccept, primary = true)
            PillButton("Ignore", onIgnore)
        }
    }
}

@Composable
internal fun BuddyRow(
    buddy: Buddy,
    online: Boolean,
    last: Message?,
    known: Map<String, Profile>,
    onClick: () -> Unit,
) {
    // The whole card is clickable, and an offline buddy's card is drawn at 60% opacity.
    Glass(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .alpha(if (online) 1f else 0.6f),
        padding = 16.dp,
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            PresenceDot(online, size = 10.dp)
            Spacer(Modifier.width(12.dp))
            // Weight 1 lets the name and preview take all width left over, pushing the timestamp
            // to the far edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(PersonName.text(buddy.address), color = tokens.text, style = MaterialTheme.typography.titleMedium)
                // An outgoing "hi" previews as "You: hi" and an incoming one as "hi". Both go
                // through ChatText.plain with the known profiles. With no last message, the
                // preview falls back to the presence text.
                val preview = last?.let {
                    val who = if (it.direction == Direction.Outgoing) "You: " else ""
                    who + ChatText.plain(it.body, known)
                } ?: if (online) "Online" else "Offline"
                // The preview is held to one line so long messages do not grow the card.
                Caption(preview, maxLines = 1)
            }
            // The timestamp is shown only when a last message exists.
            last?.let { Caption(ChatThread.listStamp(it.at)) }
        }
    }
}

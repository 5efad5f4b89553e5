/*
 * Builds Compose bottom sheets and a settings row: an informational sheet of feature points, a
 * labelled switch row, and a sheet that shows a buddy's address as a QR code with actions.
 * InfoSheet keeps a fixed list of icon, title and body triples and renders each through the
 * private Point row so they all share one layout. Both sheets use the same recipe: a transparent
 * ModalBottomSheet whose inner Column paints its own ground, scrolls vertically and pads its
 * content. BuddyProfileSheet gets its online flag, store and client from the caller and passes
 * every outcome back through callbacks; Remove calls client.forget, then store.remove, then
 * onRemoved.
 */
package chat.qrm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Privacy notice ────────────────────────────────────────────────────────

@Composable
fun InfoSheet(onDismiss: () -> Unit) {
    // Each Triple is destructured at the forEach below, so list order is the order the points
    // appear on screen.
    val points = listOf(
        Triple(Icons.Filled.PhoneIphone, "Your Device", "Everything is hosted privately and securely on your device, with no server or service gobbling up your data in between."),
        Triple(Icons.Filled.Lock, "Your Access", "When you broadcast or create a room, you configure who can join."),
        Triple(Icons.Filled.People, "Buddy List", "Keep friends and family close on your buddy list, and create a private group chat for your next friends' trip."),
        Triple(Icons.Filled.Key, "Private Keys", "Messages are securely delivered to a registered private key. Change, export, import, or back up your private key."),
        Triple(Icons.Filled.SmartToy, "People And Agents", "Use private, secure agent-to-agent and machine-to-machine messaging, notifications, and file transfer. Create peer-to-peer, serverless group chats with humans and agents together."),
        Triple(Icons.Filled.Fingerprint, "Proof Of Life", "Plaza.example leverages biometric keys as a proof of life mechanism, helping you tell an AI music DJ from a likely human."),
    )
    // With skipPartiallyExpanded false, a tall sheet can first rest half-open before the user
    // drags it to full height.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // The container is transparent, so the sheet itself paints nothing; the visible ground comes
    // from sheetGround on the inner Column.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = CardShape,
        containerColor = Color.Transparent,
    ) {
        // Modifier order matters here: sheetGround comes before verticalScroll, so it is drawn at
        // the viewport size and does not scroll. Both paddings come after the scroll, so they sit
        // inside the scrolling content, and the 40dp bottom gap only shows once the last text is
        // reached.
        Column(
            modifier = Modifier
                .sheetGround()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 26.dp)
                .padding(bottom = 40.dp),
        ) {
            Text(
                "plaza.example",
                modifier = Modifier.padding(bottom = 14.dp),
                color = Brand.mark,
                fontSize = 30.sp,
                fontFamily = Brand.mono,
            )

            Text(
                "Plaza.example is the new social network for secure, private chat, streaming, photos, and more, completely hosted on your device. Peer-to-peer how it always should have been.",
                modifier = Modifier.padding(bottom = 10.dp),
                color = tokens.text,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "Great for one-on-one messaging, group chats, clubs, public spaces, live streaming, and more.",
                modifier = Modifier.padding(bottom = 28.dp),
                color = tokens.textSecondary,
                style = MaterialTheme.typography.bodyLarge,
            )

            // Destructuring the Triple hands icon, title and body to Point in the same order they
            // were listed.
            points.forEach { (icon, title, body) ->
                Point(icon, title, body)
            }

            // Monetization
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(InnerShape)
                    .background(tokens.glass)
                    .padding(16.dp),
            ) {
                // The enclosing panel is clipped to InnerShape before the glass background is
                // applied, so the fill follows the shape's corners; the 16dp padding comes last
                // and insets these texts.
                Text(
                    "Reserve a display name and get verified for $2.99/mo.",
                    color = tokens.text,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // An 8dp gap separates the two pricing lines inside the panel.
                Spacer(Modifier.height(8.dp))
                Text(
                    "Reserve a room name and put your brand or business on the map for $74.99/mo.",
                    color = tokens.text,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Spacer(Modifier.height(28.dp))
            Text(
                "Plaza.example, the voice of the people.",
                color = tokens.text,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(24.dp))

            // The closing footnote uses bodySmall in the secondary colour so it reads below the
            // main copy.
            Text(
                "When a device cannot connect peer-to-peer, a small relay node transfers end-to-end encrypted traffic to the participant. Everything is transitory; nothing is stored or inspected on plaza.example servers. There are no ads because it costs us very little to operate. We built this for the people. Have feedback and ideas? Share them with us.",
                color = tokens.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Draws one feature row: a 40dp circular badge holding a 17dp icon, 14dp of space, then a column
 * with the title and body.
 */
@Composable
private fun Point(icon: ImageVector, title: String, body: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp)) {
        // The badge is clipped to a circle before its fill. border takes CircleShape as its own
        // argument because it needs that shape to draw a round outline.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(tokens.glassStrong)
                .border(1.dp, tokens.hairline, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // contentDescription is null because the icon is decorative; the title text beside it
            // carries the meaning for accessibility.
            Icon(icon, null, Modifier.size(17.dp), tint = tokens.textSecondary)
        }
        Spacer(Modifier.width(14.dp))
        // spacedBy(3dp) places a 3dp gap between the title and the body. The 2dp top padding
        // nudges the text column down relative to the badge.
        Column(modifier = Modifier.padding(top = 2.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = tokens.text, style = MaterialTheme.typography.titleMedium)
            Text(body, color = tokens.textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// ── Me screen ─────────────────────────────────────────────────────────────

@Composable
fun ToggleRow(
    label: String,
    caption: String?,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The Switch is passed as SettingRow's trailing content. It is controlled: checked comes from
    // the caller, so the switch only moves if onCheckedChange updates that state. With enabled
    // false, Material3 draws it disabled and does not call onCheckedChange.
    SettingRow(label, caption) {
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

// ── The share / QR sheet for a buddy's identity ───────────────────────────
@Composable
fun BuddyProfileSheet(
    buddy: Buddy,
    online: Boolean,
    store: BuddyStore,
    client: QrmClient,
    onDismiss: () -> Unit,
    onProfile: () -> Unit,
    onRemoved: () -> Unit,
) {
    // The tokens value is read once into t and reused throughout the sheet.
    val t = tokens
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state, shape = CardShape, containerColor = Color.Transparent) {
        Column(
            modifier = Modifier
                .sheetGround()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot and the label are both driven by online. For example, with online true
                // the label reads Online in t.ok; with online false it reads Offline in
                // textSecondary.
                PresenceDot(online, size = 10.dp)
                Spacer(Modifier.width(8.dp))
                val status = if (online) "Online" else "Offline"
                Text(status, color = if (online) t.ok else t.textSecondary, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.height(20.dp))
            // In a dark theme the QR is tinted with the accent colour over a transparent box. In a
            // light theme it is black on a white, 12dp-padded box.
            val qrTint = if (t.dark) t.accent else Color.Black
            Box(
                modifier = Modifier
                    .clip(InnerShape)
                    .background(if (t.dark) Color.Transparent else Color.White)
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) { QrCode(buddy.address, Modifier.size(170.dp), qrTint) }
            Spacer(Modifier.height(14.dp))
            // The caption shows Brand.mask(buddy.address), while QrCode above receives the
            // unmasked address.
            Text(Brand.mask(buddy.address), color = t.textSecondary, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(20.dp))
            PillButton(text = "View profile", onClick = onProfile)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Done only forwards to onDismiss; closing the sheet is left to the caller.
                PillButton(text = "Done", onClick = { onDismiss() }, primary = true)
                // Remove runs without a confirmation step, in this order: client.forget, then
                // store.remove, then onRemoved. If forget throws, the later two calls do not run.
                // onDismiss is not called here, so closing the sheet after a removal depends on
                // the onRemoved handler.
                PillButton(
                    text = "Remove",
                    onClick = {
                        client.forget(buddy.address)
                        store.remove(buddy)
                        onRemoved()
                    },
                    fill = t.gift,
                )
            }
        }
    }
}

/*
 * Draws pieces of the chat screen: a placeholder for an empty conversation, a mirrored identicon
 * built from a numeric seed, and a message bubble with its delivery status. The Identicon
 * composable gets a Spec from the Identicon object on each draw. It reads the lit and accent bits
 * for the left three columns and paints each cell twice so the picture is symmetric. Bubble styles
 * the body through ChatText.rendered and opens any tapped "url" annotation. It shows a status line
 * only under the last bubble of an outgoing run.
 */
package chat.qrm

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Placeholder for a conversation with no messages; buddyName is only placed into the prompt text.
 */
@Composable
private fun EmptyChat(buddyName: String) {
    val tokens = chat.qrm.tokens
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(top = 80.dp, start = 32.dp, end = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("No messages yet", style = MaterialTheme.typography.titleMedium, color = tokens.text)
        Spacer(Modifier.height(6.dp))
        Text("Say something to $buddyName to start the conversation.", color = tokens.textSecondary)
    }
}

// Identicon — the deterministic visual fingerprint. Pure drawing, no library.
@Composable
fun Identicon(
    seed: Long,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    val tokens = chat.qrm.tokens
    Canvas(modifier = modifier.size(size)) {
        val spec = Identicon.spec(seed)
        val grid = Identicon.GRID
        // Uses the canvas's resolved draw size, not the Dp parameter, so the cells fill whatever
        // size the modifier settled on; a 48 px canvas gives 8 px cells.
        val cell = this.size.width / grid
        for (row in 0 until grid) {
            // Only columns 0 to 2 are read from the spec, and each is copied to column grid - 1 -
            // col, so 0 pairs with 5, 1 with 4 and 2 with 3.
            for (col in 0 until grid / 2) {
                if (spec.isOn(col, row)) {
                    // Accent is checked only for lit cells, so an accent bit on an unlit cell has
                    // no effect.
                    val fill = if (spec.accented(col, row)) tokens.accent else tokens.text
                    drawRect(
                        color = fill,
                        topLeft = Offset(col * cell, row * cell),
                        size = Size(cell, cell),
                    )
                    // Mirror the cell on the opposite edge.
                    drawRect(
                        color = fill,
                        topLeft = Offset((grid - 1 - col) * cell, row * cell),
                        size = Size(cell, cell),
                    )
                }
            }
        }
    }
}

/** The identicon's pattern: which cells of the left half are lit, and which take the accent. */
object Identicon {
    const val GRID = 6

    class Spec(private val bits: Long) {
        /**
         * The bit index is row * 3 + col, so the 6 by 3 left half uses bits 0 to 17; row 2, col 1
         * reads bit 7.
         */
        fun isOn(col: Int, row: Int): Boolean = bits shr (row * GRID / 2 + col) and 1L == 1L
        /**
         * Uses the same layout shifted up by 32, covering bits 32 to 49, so the accent choice does
         * not overlap the lit bits; row 2, col 1 reads bit 39.
         */
        fun accented(col: Int, row: Int): Boolean = bits shr (32 + row * GRID / 2 + col) and 1L == 1L
    }

    /** Mixes the seed (a SplitMix64 step), so near seeds draw unlike patterns. */
    fun spec(seed: Long): Spec {
        var z = seed + -0x61c8864680b583ebL
        z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
        z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
        // Any seed, including zero or a negative one, maps to a full 64-bit value, and equal seeds
        // always give the same Spec.
        return Spec(z xor (z ushr 31))
    }
}

// Bubble — one message. The run's last flag goes to the bubble and places the delivery status.
@Composable
fun Bubble(
    message: Message,
    run: ChatRun,
    buddy: Buddy,
    known: Map<String, Profile>,
    modifier: Modifier = Modifier,
) {
    val tokens = chat.qrm.tokens
    val outgoing = message.direction == Direction.Outgoing
    val uriHandler = LocalUriHandler.current
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = if (outgoing) Arrangement.End else Arrangement.Start,
    ) {
        // A fixed 56 dp spacer on the side opposite the bubble keeps a long message from spanning
        // the whole row; incoming bubbles get theirs after the column.
        if (outgoing) Spacer(Modifier.width(56.dp))
        Column(horizontalAlignment = if (outgoing) Alignment.End else Alignment.Start) {
            ChatBubble(mine = outgoing, tail = run.last) {
                val styled =
                    ChatText.rendered(
                        raw = message.body,
                        accent = tokens.accent,
                        muted = tokens.textSecondary,
                        known = known,
                    )
                val bodyColor = tokens.text
                ClickableText(
                    text = styled,
                    style = MaterialTheme.typography.bodyLarge.copy(color = bodyColor),
                    onClick = { offset ->
                        styled.getStringAnnotations("url", offset, offset).firstOrNull()?.let { anno ->
                            runCatching { uriHandler.openUri(anno.item) }
                        }
                    },
                )
            }

            // Delivery status lives on the last bubble of an outgoing run.
            if (outgoing && run.last) {
                // Lists every state with no else branch, so a new DeliveryState value needs a
                // label here before this compiles.
                val label =
                    when (message.state) {
                        DeliveryState.Pending -> "Waiting for them to accept you"
                        DeliveryState.Sending -> "Sending"
                        DeliveryState.Delivered -> "Delivered"
                        DeliveryState.Undelivered -> "Not delivered. They were offline."
                    }
                // Only Undelivered uses the gift colour; every other state uses the secondary text
                // colour.
                val labelColor = if (message.state == DeliveryState.Undelivered) tokens.gift else tokens.textSecondary
                Text(
                    label,
                    modifier = Modifier.padding(top = 2.dp, end = 6.dp),
                    color = labelColor,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (!outgoing) Spacer(Modifier.width(56.dp))
    }
}

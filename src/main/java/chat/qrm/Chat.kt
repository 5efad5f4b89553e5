/*
 * Draws ChatMarker, a full-width centered caption with ChatThread.marker's label, and ChatBubble,
 * which wraps content in a BubbleShape built from tail and mine. Own bubbles get a translucent
 * accent fill with a transparent border, and others get the glass fill with a hairline border.
 * BubbleShape.GUTTER pads the end side of own bubbles and the start side of others.
 */
package chat.qrm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun ChatMarker(at: Long, modifier: Modifier = Modifier) {
    Text(
        ChatThread.marker(at),
        modifier.fillMaxWidth().padding(vertical = 10.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
        color = tokens.textSecondary,
    )
}

@Composable
internal fun ChatBubble(
    mine: Boolean,
    tail: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val t = tokens
    val shape = BubbleShape(tail, mine)
    // Clip comes before background so the fill follows the shape, and padding comes last so it
    // insets only the content; accent alpha is 0.28 on dark themes and 0.14 on light ones.
    Box(
        modifier
            .clip(shape)
            .background(if (mine) t.accent.copy(alpha = if (t.dark) 0.28f else 0.14f) else t.glass)
            .border(1.dp, if (mine) Color.Transparent else t.hairline, shape)
            .padding(
                PaddingValues(
                    start = if (mine) 16.dp else 16.dp + BubbleShape.GUTTER,
                    top = 10.dp,
                    end = if (mine) 16.dp + BubbleShape.GUTTER else 16.dp,
                    bottom = 10.dp,
                )
            ),
        contentAlignment = Alignment.CenterStart,
    ) { content() }
}

package chat.qrm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * compactButton is applied only to the copy button. compact controls whether Go live takes
 * Modifier.weight.
 */
internal class MeGlassContent(
    private val tokens: Tokens,
    private val client: QrmClient,
    private val clipboard: ClipboardManager,
    private val compactButton: Modifier,
    private val compact: Boolean,
    private val demo: Boolean,
    private val onGoLive: (Boolean, Boolean) -> Unit,
    private val cameraLive: MutableState<Boolean>,
    private val showOnMap: MutableState<Boolean>,
) {
    @Composable fun ColumnScope.Content() {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The box is white in light theme and transparent in dark theme, which pairs with the
            // QR colour chosen below.
            Box(
                Modifier
                    .clip(InnerShape)
                    .background(if (tokens.dark) Color.Transparent else Color.White)
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The QR modules use the accent colour in dark theme and black in light theme. It
                // is drawn from client.address even when that address is empty.
                QrCode(client.address, Modifier.size(200.dp), if (tokens.dark) tokens.accent else Color.Black)
            }
            Spacer(Modifier.height(12.dp))
            // An empty address shows the go-online prompt. Otherwise the text shows Brand.mask of
            // the address, not the raw value.
            Text(
                if (client.address.isEmpty()) "Go online to get your qrm:// address." else Brand.mask(client.address),
                color = tokens.textSecondary,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            // The copy button copies the full, unmasked client.address. It stays disabled while
            // the address is empty, so an empty string is never copied.
            PillButton(text = "Copy my address", onClick = { clipboard.setText(AnnotatedString(client.address)) }, modifier = compactButton, enabled = client.address.isNotEmpty())
            Spacer(Modifier.height(16.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight applies only when compact, letting this button take the row's
                // remaining width beside the camera button. The click passes the camera toggle's
                // and the Show on map switch's values at click time. The button is enabled only
                // while the client runs and not in demo.
                PillButton(modifier = if (compact) Modifier.weight(1f) else Modifier, text = "Go live", primary = true, onClick = { onGoLive(cameraLive.value, showOnMap.value) }, enabled = client.isRunning && !demo, icon = Icons.Filled.Sensors)
                // Flipping cameraLive recomposes this button's active state. Go live then reads
                // the new value on its next click.
                RoundIconButton(icon = Icons.Filled.Videocam, label = "Camera", active = cameraLive.value, onClick = { cameraLive.value = !cameraLive.value })
            }
            // The caption is shown only while showOnMap is true, and nothing in this card sets
            // that value.
            if (showOnMap.value) {
                Spacer(Modifier.height(8.dp))
                Caption("With Show on map enabled, your pin pulses and its audience can tap to tune in.")
            }
        }
    }
}

/*
 * Renders one row of a chat thread by index, either a time marker or a message bubble. A bubble
 * gets 8dp of top padding when it starts a run of messages. It also gets a graphics layer from
 * BubblePulseLayer, which shares the pulseScale animation and pulsedId state across all rows.
 */
package chat.qrm

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

internal class ThreadItemContent(
    private val items: List<ThreadItem>,
    private val buddy: Buddy,
    private val client: QrmClient,
    private val pulseScale: Animatable<Float, AnimationVector1D>,
    private val pulsedId: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        when (item) {
            is ThreadItem.Marker -> ChatMarker(item.at)
            is ThreadItem.Line -> {
                // remember, keyed on item and pulseScale, keeps one layer block per row across
                // recompositions and rebuilds it only when either changes.
                Bubble(
                    item.message, item.run, buddy,
                    client.bulletin.profiles,
                    Modifier
                        .padding(top = if (item.run.first) 8.dp else 0.dp)
                        .graphicsLayer(remember(item, pulseScale) { BubblePulseLayer(item, pulseScale, pulsedId) })
                )
            }
        }
    }
}

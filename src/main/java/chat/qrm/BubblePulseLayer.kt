/*
 * Scales one thread line's bubble by the shared pulse animation only while its message id equals
 * the pulsed id; both states are read on each layer pass.
 */
package chat.qrm

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

internal class BubblePulseLayer(
    private val item: ThreadItem,
    private val pulseScale: Animatable<Float, AnimationVector1D>,
    private val pulsedId: MutableState<String?>,
) : (GraphicsLayerScope) -> Unit {

    override fun invoke(layer: GraphicsLayerScope) {
        // Only ThreadItem.Line is handled; any other item throws a ClassCastException.
        val line = item as ThreadItem.Line
        val scale = if (pulsedId.value == line.message.id) pulseScale.value else 1f
        layer.scaleX = scale
        layer.scaleY = scale
        // Outgoing bubbles grow from their bottom-right corner, others from bottom-left.
        layer.transformOrigin = if (line.message.direction == Direction.Outgoing) {
            TransformOrigin(1f, 1f)
        } else {
            TransformOrigin(0f, 1f)
        }
    }

}

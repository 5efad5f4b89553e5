package chat.qrm

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Waits for one press and its release in the chat area.
 *
 * A short touch that barely moves counts as a tap: focus drops, the keyboard
 * hides, the tap is sent with its relative position and pressure, and the
 * last message pulses.
 */
internal suspend fun AwaitPointerEventScope.tapChatArea(
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    client: QrmClient,
    buddy: Buddy,
    context: Context,
    area: MutableState<IntSize>,
    messages: List<Message>,
    scope: CoroutineScope,
    pulsedId: MutableState<String?>,
    pulseScale: Animatable<Float, AnimationVector1D>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val downTime = down.uptimeMillis
    val downPressure = down.pressure
    // A cancelled gesture ends here with no tap sent.
    val up = waitForUpOrCancellation() ?: return
    // Uses the stronger of the press and release readings.
    val pressure = maxOf(downPressure, up.pressure)
    val drift = (up.position - down.position).getDistance()
    val quick = up.uptimeMillis - downTime <= 350
    // Only a touch moving at most 24 px and lasting at most 350 ms counts as a tap.
    if (drift > 24f || !quick) return
    focus.clearFocus()
    keyboard?.hide()
    val width = area.value.width
    val height = area.value.height
    // Before the area is measured its size is zero, so the division below cannot run. Focus and
    // keyboard are already dropped by then.
    if (width == 0 || height == 0) return
    // A reading of 0.05 is raised to 0.15, so a very light tap still sends a usable force.
    val force = pressure.coerceIn(0.15f, 1f)
    // Sends the position as fractions of the area; a tap at (540, 960) in a 1080×1920 area sends
    // 0.5, 0.5.
    client.tap(buddy.address, up.position.x / width, up.position.y / height, force)
    Haptics.tap(context, force)
    pulseLast(messages, scope, pulsedId, pulseScale, Direction.Outgoing, force)
}

/**
 * Pulses the last message of [direction]: the bubble swells by up to a fifth, with [force],
 * and settles back. Nothing pulses when no message of that direction exists.
 */
internal fun pulseLast(
    messages: List<Message>,
    scope: CoroutineScope,
    pulsedId: MutableState<String?>,
    pulseScale: Animatable<Float, AnimationVector1D>,
    direction: Direction,
    force: Float,
) {
    val last = messages.lastOrNull { it.direction == direction } ?: return
    pulsedId.value = last.id
    scope.launch {
        pulseScale.snapTo(1f)
        pulseScale.animateTo(1f + 0.2f * force)
        pulseScale.animateTo(1f)
    }
}

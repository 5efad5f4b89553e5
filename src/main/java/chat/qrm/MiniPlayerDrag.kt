package chat.qrm

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.calculateTargetValue
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Drags the mini player and, on release, throws it toward the *nearest* corner
 * with momentum. A press without movement expands the session instead.
 *
 * The landing corner is picked from where [decay] would carry the current position
 * with the release velocity.
 */
internal suspend fun AwaitPointerEventScope.miniPlayerDrag(
    scope: CoroutineScope,
    session: RoomSession,
    position: Animatable<Offset, AnimationVector2D>,
    decay: DecayAnimationSpec<Offset>,
    bounds: Offset,
    reduceMotion: Boolean,
) {
    // Unconsumed-only is turned off so a press that another handler has already consumed still
    // starts tracking.
    val down = awaitFirstDown(requireUnconsumed = false)
    val tracker = VelocityTracker()
    // Seeding the tracker with the down point lets the first movement count toward the release
    // velocity.
    tracker.addPosition(down.uptimeMillis, down.position)

    // Stop any in-flight settle so a fresh grab takes over immediately.
    scope.launch { position.stop() }

    // Set only once the drag hands over a change; if it stays false, the gesture counts as a tap.
    var dragged = false
    drag(down.id) { change ->
        change.consume()
        dragged = true
        tracker.addPosition(change.uptimeMillis, change.position)
        val next = position.value + change.positionChange()
        // Each step adds this change's movement to the current offset and applies it with no
        // animation.
        scope.launch { position.snapTo(next) }
    }

    if (!dragged) {
        // A tap is (approximately) a zero-movement drag: re-open the surface.
        session.expand()
        return
    }

    // Velocity is read once, after the pointer is released.
    val velocity = tracker.calculateVelocity()
    scope.launch {
        // The corner is chosen from where decay would carry the player rather than from where it
        // was dropped, so a fast fling can reach a far corner.
        val target = decay.calculateTargetValue(
            Offset.VectorConverter,
            position.value,
            Offset(velocity.x, velocity.y),
        )
        val land = nearestCorner(target, bounds)
        // With reduced motion the player jumps straight to the corner.
        if (reduceMotion) {
            position.snapTo(land)
        } else {
            // Spring into the corner, starting from the release velocity.
            position.animateTo(land, spring(0.75f, 400f), Offset(velocity.x, velocity.y))
        }
    }
}

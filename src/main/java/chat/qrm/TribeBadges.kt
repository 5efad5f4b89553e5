package chat.qrm

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Tribe badges: an outlined pill, tinted for state tribes and on a glass ground otherwise.
 *
 * Color is semantic, not decorative: Verified and Likely Human read accent; Live Now and Room Host
 * read live; Chosen stays neutral.
 */
@Composable
private fun Tribe.label(): String = when (this) {
    is Tribe.Chosen -> tag
    Tribe.Verified -> "verified"
    Tribe.LikelyHuman -> "likely human"
    Tribe.LiveNow -> "live now"
    Tribe.RoomHost -> "room host"
}

// Chosen tags carry no symbol.
private val Tribe.symbol: ImageVector?
    get() = when (this) {
        Tribe.Verified -> Icons.Filled.Verified
        Tribe.LikelyHuman -> Icons.Filled.Fingerprint
        Tribe.LiveNow -> Icons.Filled.Sensors
        Tribe.RoomHost -> Icons.Filled.RecordVoiceOver
        is Tribe.Chosen -> null
    }

@Composable
private fun Tribe.tint(): Color? {
    val tokens = chat.qrm.tokens
    return when (this) {
        Tribe.Verified, Tribe.LikelyHuman -> tokens.accent
        Tribe.LiveNow, Tribe.RoomHost -> tokens.live
        is Tribe.Chosen -> null // neutral: custom tags never claim a state color
    }
}

/**
 * A tag-line of tribe badges — single fixed line, or a wrapping flow.
 *
 * @param live passed on to [Tribe.order]
 * @param hosting passed on to [Tribe.order]
 * @param wrap wrap onto further lines instead of a single row
 * @param onTap, when set, makes badges that are not yet earned tappable and routes them here
 */
@Composable
fun TribeBadges(
    tags: List<String>,
    modifier: Modifier = Modifier,
    live: Boolean = false,
    hosting: Boolean = false,
    wrap: Boolean = true,
    onTap: ((Tribe) -> Unit)? = null,
) {
    val tribes = Tribe.order(tags, live, hosting)
    // Nothing is emitted for an empty list, so no empty row takes up spacing.
    if (tribes.isEmpty()) return
    if (wrap) {
        FlowRow(modifier = modifier, spacing = 6.dp) {
            tribes.forEach { TribeBadge(it, onTap = onTap) }
        }
    } else {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            tribes.forEach { TribeBadge(it, onTap = onTap) }
        }
    }
}

/** Profile-taking convenience: reads the profile's tribes (null-safe). */
@Composable
fun TribeBadges(
    profile: Profile?,
    modifier: Modifier = Modifier,
    live: Boolean = false,
    hosting: Boolean = false,
    wrap: Boolean = true,
) = TribeBadges(
    tags = profile?.tribes ?: emptyList(),
    modifier = modifier,
    live = live,
    hosting = hosting,
    wrap = wrap,
)

/** One badge. With onTap set, the badge is tappable only while the tribe is not earned. */
@Composable
fun TribeBadge(
    tribe: Tribe,
    modifier: Modifier = Modifier,
    onTap: ((Tribe) -> Unit)? = null,
) {
    val tokens = chat.qrm.tokens
    val tint = tribe.tint()
    val symbol = tribe.symbol
    val text = tribe.label()
    // An earned tribe is never tappable, even when onTap is given.
    val tappable = onTap != null && !tribe.isEarned

    val chipModifier = modifier
        .height(24.dp)
        .clip(PillShape)
        .background(tint?.copy(alpha = 0.10f) ?: tokens.glass)
        .border(1.dp, tint ?: tokens.hairline, PillShape)
        .let { if (tappable) it.clickableNoRipple { onTap?.invoke(tribe) } else it }
        .padding(horizontal = 9.dp)

    Row(modifier = chipModifier, verticalAlignment = Alignment.CenterVertically) {
        if (symbol != null) {
            Icon(
                imageVector = symbol,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = tint ?: tokens.textSecondary,
            )
            Spacer(Modifier.width(4.dp))
        }
        Text(
            text = text,
            color = tint ?: tokens.textSecondary,
            // Only the symbol-bearing badges get the chunkier weight; symbol-less labels
            // stay regular.
            fontWeight = if (symbol != null) FontWeight.W600 else FontWeight.W400,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * A badge that springs in with a soft ring-out. Plays again whenever [key] changes; under reduced
 * motion (animator duration scale 0) it appears at once with no ring-out.
 */
@Composable
fun EarnedBadgeArrival(
    tribe: Tribe,
    key: Int,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val reduced = remember(context) {
        // An unset scale reads as 1f, meaning normal motion. The value is read once for each
        // context.
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
    // Under reduced motion everything starts in its finished state, and ring at 1 keeps the
    // ring-out from ever being drawn.
    val scale = remember { Animatable(if (reduced) 1f else 0.7f) }
    val fade = remember { Animatable(if (reduced) 1f else 0f) }
    val ring = remember { Animatable(if (reduced) 1f else 0f) }

    LaunchedEffect(key) {
        if (reduced) {
            scale.snapTo(1f)
            fade.snapTo(1f)
            return@LaunchedEffect
        }
        // Each replay resets all three values, so a new key restarts from the beginning rather
        // than from wherever the last run stopped.
        scale.snapTo(0.7f)
        fade.snapTo(0f)
        ring.snapTo(0f)
        // Fade and ring run alongside the spring, and the effect body waits only for the scale.
        launch { fade.animateTo(1f, tween(180)) }
        launch { ring.animateTo(1f, tween(550, easing = LinearOutSlowInEasing)) }
        scale.animateTo(1f, spring(dampingRatio = 0.56f, stiffness = 400f))
    }
    val tokens = chat.qrm.tokens

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The ring is dropped from the tree once it finishes.
        if (ring.value < 1f) {
            // Soft expanding ring-out: an accent circle that scales up while fading.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer {
                        // s grows from 0.92 to 1.50 while alpha drops from 0.7 to 0. At ring 0.5,
                        // s is 1.21 and alpha is 0.35.
                        val s = 0.92f + ring.value * 0.58f
                        scaleX = s
                        scaleY = s
                        this.alpha = (1f - ring.value) * 0.7f
                    }
                    .border(2.dp, tokens.accent, CircleShape),
            )
        }
        TribeBadge(
            tribe = tribe,
            modifier = Modifier.graphicsLayer {
                this.scaleX = scale.value
                this.scaleY = scale.value
                this.alpha = fade.value
            },
        )
    }
}

/**
 * A wrapping row: children flow left-to-right and break to a new line when a child would overflow.
 * Minimal custom layout, so the badge tag-line wraps instead of truncating.
 */
@Composable
fun FlowRow(
    modifier: Modifier = Modifier,
    spacing: Dp = 6.dp,
    content: @Composable () -> Unit,
) {
    // The policy is rebuilt only when spacing changes.
    val measurePolicy = remember(spacing) {
        MeasurePolicy { measurables, constraints ->
            val spacingPx = spacing.roundToPx()
            val maxWidth = constraints.maxWidth
            // Measure each child without a minimum width; the maximum width still applies.
            val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0)) }

            // Positions are stored by index, parallel to placeables, so the placement pass can
            // reuse them without measuring again.
            val positions = ArrayList<Pair<Int, Int>>(placeables.size)
            var x = 0
            var y = 0
            var rowHeight = 0
            placeables.forEach { placeable ->
                if (x > 0 && x + placeable.width > maxWidth) {
                    x = 0
                    y += rowHeight + spacingPx
                    rowHeight = 0
                }
                positions.add(x to y)
                // x carries the trailing spacing, so the overflow check counts the gap before the
                // next child. With maxWidth 100, spacing 6 and three 40-wide children, the
                // children go at 0 and 46, then 92 + 40 > 100 moves the third to a new line.
                x += placeable.width + spacingPx
                rowHeight = maxOf(rowHeight, placeable.height)
            }
            // Width is always the full maxWidth. Height is the last line's y plus its tallest
            // child, and it is 0 when there are no children.
            layout(maxWidth, y + rowHeight) {
                placeables.forEachIndexed { index, placeable ->
                    val (px, py) = positions[index]
                    placeable.placeRelative(px, py)
                }
            }
        }
    }
    Layout(content = content, modifier = modifier.defaultMinSize(minHeight = 0.dp), measurePolicy = measurePolicy)
}

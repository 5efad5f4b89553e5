package chat.qrm

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// The shared kit: every tab, sheet and screen draws with these, from the tokens QrmTheme provides.

/**
 * Bottom padding that lists add so their last row scrolls clear of the bottom bar. QrmApp provides
 * the bar's reported height plus a gap; outside the tabs it is 0.
 */
val LocalBottomBarInset: ProvidableCompositionLocal<Dp> = compositionLocalOf { 0.dp }

/** The app's ground: a gradient through the three ground tokens, behind every screen. */
@Composable
fun Ground(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().sheetGround()) {
        content()
    }
}

/**
 * The same ground for a bottom sheet whose container is transparent. It fills the width, so the
 * ground covers the whole sheet.
 */
@Composable
fun Modifier.sheetGround(): Modifier {
    val t = tokens
    return fillMaxWidth().background(Brush.verticalGradient(listOf(t.groundA, t.groundB, t.groundC)))
}

/** A click with no ripple; the element's own look shows the tap. */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)

/**
 * A frosted card: glass fill, hairline edge and a soft shadow, with its children stacked. It does
 * not fill the width itself; callers add fillMaxWidth where they want it.
 */
@Composable
fun Glass(
    modifier: Modifier = Modifier,
    padding: Dp = 20.dp,
    radius: Dp = Radius.card,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val t = tokens
    val shape = RoundedCornerShape(radius)
    Column(
        modifier
            .shadow(12.dp, shape, ambientColor = t.shadow, spotColor = t.shadow)
            .clip(shape)
            .background(t.glass)
            .border(1.dp, t.hairline, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(padding),
        content = content,
    )
}

/** Small secondary text, ellipsized past maxLines. */
@Composable
fun Caption(text: String, modifier: Modifier = Modifier, maxLines: Int = Int.MAX_VALUE) {
    Text(
        text, modifier, color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall,
        maxLines = maxLines, overflow = TextOverflow.Ellipsis,
    )
}

/** A section label above a card's body. */
@Composable
fun Label(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = tokens.textSecondary, style = MaterialTheme.typography.labelLarge)
}

/**
 * A capsule button. fill wins over the roles; destructive fills with gift, primary and accent with
 * the accent, warn with its own colour, and the rest with strong glass. busy shows a live dot in
 * place of the icon.
 */
@Composable
fun PillButton(
    text: String,
    onClick: () -> Unit,
    fill: Color? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    accent: Boolean = false,
    destructive: Boolean = false,
    busy: Boolean = false,
    warn: Color? = null,
    icon: ImageVector? = null,
) {
    val t = tokens
    val background = fill ?: when {
        destructive -> t.gift
        primary || accent -> t.accent
        warn != null -> warn
        else -> t.glassStrong
    }
    val content = when {
        fill == null && (primary || accent) -> Color.White
        fill != null || destructive || warn != null -> t.onLive
        else -> t.text
    }
    Row(
        modifier
            .alpha(if (enabled) 1f else 0.45f)
            .clip(PillShape)
            .background(background)
            .border(1.dp, t.hairline, PillShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (busy) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(t.live))
            Spacer(Modifier.width(8.dp))
        } else if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), tint = content)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, color = content, style = MaterialTheme.typography.labelLarge, maxLines = 1)
    }
}

/**
 * A round icon button; label is its content description. primary, filled, prominent and accent
 * all give the accent fill; active tints the glass with the accent.
 */
@Composable
fun RoundIconButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    size: Dp = 40.dp,
    primary: Boolean = false,
    filled: Boolean = false,
    prominent: Boolean = false,
    accent: Boolean = false,
    active: Boolean = false,
    tint: Color? = null,
) {
    val t = tokens
    val strong = primary || filled || prominent || accent
    Box(
        Modifier
            .size(size)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(CircleShape)
            .background(if (strong) t.accent else if (active) t.accent.copy(alpha = 0.25f) else t.glassStrong)
            .border(1.dp, t.hairline, CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, label, Modifier.size(size / 2), tint = tint ?: if (strong) Color.White else t.text)
    }
}

/**
 * A glass text field: a capsule on one line, an inner tile on several. The placeholder shows in
 * the secondary colour while the value is empty; mono sets it in monospace.
 */
@Composable
fun GlassInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    mono: Boolean = false,
) {
    val t = tokens
    val shape = if (singleLine) PillShape else InnerShape
    val style = MaterialTheme.typography.bodyLarge.let { if (mono) it.copy(fontFamily = FontFamily.Monospace) else it }
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        singleLine = singleLine,
        keyboardOptions = keyboardOptions,
        textStyle = style.copy(color = if (enabled) t.text else t.textSecondary),
        cursorBrush = SolidColor(t.accent),
        decorationBox = { inner ->
            Box(
                Modifier
                    .clip(shape)
                    .background(t.glass)
                    .border(1.dp, t.hairline, shape)
                    .padding(horizontal = 18.dp, vertical = 12.dp),
            ) {
                if (value.isEmpty()) Text(placeholder, color = t.textSecondary, style = style)
                inner()
            }
        },
    )
}

/** A settings row: title and optional detail on the left, the trailing control on the right. */
@Composable
fun SettingRow(title: String, detail: String? = null, trailing: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets a long label or caption wrap inside the remaining width instead of
        // pushing the trailing control off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = tokens.text, style = MaterialTheme.typography.titleMedium)
            // A null detail leaves just the title, so the row is shorter.
            if (detail != null) Caption(detail)
        }
        Spacer(Modifier.width(12.dp))
        trailing()
    }
}

/**
 * The presence lamp: ok when online, on-air when active (hosting), dim when offline. pulse makes
 * it breathe. Its state is described as "Online" or "Offline" for accessibility.
 */
@Composable
fun PresenceDot(online: Boolean, active: Boolean = false, pulse: Boolean = false, size: Dp = 8.dp) {
    val t = tokens
    val color = when {
        active -> t.onAir
        online -> t.ok
        else -> t.textSecondary.copy(alpha = 0.5f)
    }
    val breath = if (pulse) {
        val fade by rememberInfiniteTransition(label = "pulse").animateFloat(
            1f, 0.35f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "alpha",
        )
        fade
    } else 1f
    Box(
        Modifier
            .size(size)
            .alpha(breath)
            .clip(CircleShape)
            .background(color)
            .semantics { stateDescription = if (online) "Online" else "Offline" },
    )
}

/**
 * A tab screen's header: leading, the title, then trailing at the end. A topPadding of 0 is for a
 * column that is already padded, so the header then adds no side padding either.
 */
@Composable
fun PaneHeader(
    title: String,
    topPadding: Dp = 16.dp,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val side = if (topPadding > 0.dp) 24.dp else 0.dp
    Row(
        Modifier.fillMaxWidth().padding(start = side, end = side, top = topPadding, bottom = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leading != null) {
            leading()
            Spacer(Modifier.width(10.dp))
        }
        Text(title, Modifier.weight(1f), color = tokens.text, style = MaterialTheme.typography.titleLarge)
        trailing?.invoke()
    }
}

/** A quiet (empty) state: the icon, then the text, both in the secondary colour. */
@Composable
fun QuietState(text: String, icon: ImageVector) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp), tint = tokens.textSecondary)
        Spacer(Modifier.width(10.dp))
        Text(text, color = tokens.textSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The bottom bar: one item per tab with its icon and label, the current one highlighted. Rooms
 * carries an on-air mark while in a room, Me a link dot while online. It reports its whole height,
 * navigation bar included, through onHeight.
 */
@Composable
fun BottomBar(tab: Tab, onTab: (Tab) -> Unit, inCall: Boolean, online: Boolean, onHeight: (Dp) -> Unit) {
    val t = tokens
    val density = LocalDensity.current
    Row(
        Modifier
            .onSizeChanged { onHeight(with(density) { it.height.toDp() }) }
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .shadow(12.dp, PillShape, ambientColor = t.shadow, spotColor = t.shadow)
            .clip(PillShape)
            .background(t.glassStrong)
            .border(1.dp, t.hairline, PillShape)
            .padding(6.dp),
    ) {
        Tab.entries.forEach { item ->
            val selected = item == tab
            val color = if (selected) t.accent else t.textSecondary
            Column(
                Modifier
                    .weight(1f)
                    .clip(PillShape)
                    .background(if (selected) t.accent.copy(alpha = 0.14f) else Color.Transparent)
                    .selectable(selected, role = Role.Tab) { onTab(item) }
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box {
                    Icon(painterResource(item.icon), null, Modifier.size(22.dp), tint = color)
                    val mark = when {
                        item == Tab.Rooms && inCall -> t.onAir
                        item == Tab.Me && online -> t.ok
                        else -> null
                    }
                    if (mark != null) {
                        Box(Modifier.align(Alignment.TopEnd).size(7.dp).clip(CircleShape).background(mark))
                    }
                }
                Text(item.label, color = color, style = MaterialTheme.typography.labelSmall, maxLines = 1)
            }
        }
    }
}

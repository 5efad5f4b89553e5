/*
 * Draws a room's video stage and a small picture-in-picture frame of it with Compose.
 * RoomVideoStage orders the roster with the host first, then speakers, then members with camera
 * feeds, and caps how many get feeds. It lays out an optional large focused cell above a grid of
 * StageCell tiles; each tile shows a native receiver view, a test pattern or a bubble with an
 * initial. MiniPlayer picks one member to show, can be dragged and flung to a corner, and falls
 * back to MiniCard when that member has no feed. Both read RoomSession and the client's rooms
 * state, and clicking a cell writes session.focused, which changes what both show.
 */
package chat.qrm

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.calculateTargetValue
import androidx.compose.animation.splineBasedDecay
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch

/**
 * One tile of the stage: it picks its content from whether a feed is live and draws a name pill
 * over it; the ring colour puts active before speaking before the plain hairline.
 */
@Composable
fun StageCell(
    address: String,
    nick: String,
    isSelf: Boolean,
    hasVideo: Boolean,
    speaking: Boolean,
    receiver: RoomVideoReceiver,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    placeholder: String = "Waiting for video",
    onClick: () -> Unit = {},
) {
    // Receiver sources are keyed by address, except the local member's own feed, which is keyed by
    // the empty string.
    val key = if (isSelf) "" else address
    val t = tokens
    // Both conditions are needed: the caller's hasVideo flag alone shows the test pattern, and
    // only a source present in the receiver gets a native view.
    val live = hasVideo && key in receiver.sources
    val name = nick.ifEmpty { Brand.mask(address) }
    val ring = when {
        active -> t.accent
        speaking -> t.ok
        else -> t.hairline
    }
    Box(
        modifier = modifier
            .clip(InnerShape)
            .background(if (live) Color.Black else t.glass)
            .border(2.dp, ring, InnerShape)
            .clickableNoRipple(onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        when {
            // Keyed on the source, so a cell that comes to show another member takes that
            // member's view.
            live -> key(key) {
                AndroidView(
                    factory = { ctx -> receiver.view(ctx, key) },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Video is expected but its source has no frames yet.
            hasVideo -> TestPattern(
                modifier = Modifier.fillMaxSize(),
                placeholder = placeholder,
            )
            else -> Bubble(name, speaking, Modifier.fillMaxSize())
        }
        // Name pill; over live video it uses a translucent black backing and white text so it
        // stays readable on any frame.
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(6.dp)
                .clip(PillShape)
                .background(if (live) Color.Black.copy(alpha = 0.55f) else t.glassStrong)
                .padding(horizontal = 8.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The green dot and its gap appear only while the member speaks, so silent members'
            // pills are narrower.
            if (speaking) {
                Box(
                    Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(t.ok)
                )
                Spacer(Modifier.width(5.dp))
            }
            Text(
                name,
                color = if (live) Color.White else t.text,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Fallback for members without video: a circle whose tint rises with speech and that holds the
 * name's first letter.
 */
@Composable
private fun Bubble(name: String, speaking: Boolean, modifier: Modifier = Modifier) {
    val t = tokens
    // Eases between 0 and 1, so the circle alpha below moves from 0.18 when silent to 0.40 while
    // speaking instead of jumping.
    val level by animateFloatAsState(
        if (speaking) 1f else 0f,
        label = "speaking",
    )
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(t.accent.copy(alpha = level * 0.22f + 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            val clean = name.trimStart('q', 'r', 'm', ':', '/')
            Text(
                (clean.firstOrNull()?.toString() ?: name.take(1)).uppercase(),
                color = t.accent,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.W600,
            )
        }
    }
}

/**
 * Placeholder for a member whose video is expected but whose source has no frames: seven colour
 * bars over the top three quarters, a dark strip below, and the placeholder text.
 */
@Composable
fun TestPattern(modifier: Modifier = Modifier, placeholder: String = "Waiting for video") {
    val colors = listOf(
        Color(0xFFC0C0C0), Color(0xFFC0C000), Color(0xFF00C0C0),
        Color(0xFF00C000), Color(0xFFC000C0), Color(0xFFC00000), Color(0xFF0000C0)
    )
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Bars share the width equally; on a 280 px canvas each of the seven is 40 px wide and
            // 75% of the height tall.
            val sw = size.width / colors.size
            colors.forEachIndexed { i, c -> drawRect(c, Offset(i * sw, 0f), Size(sw, size.height * 0.75f)) }
            drawRect(Color(0xFF101014), Offset(0f, size.height * 0.75f), Size(size.width, size.height * 0.25f))
        }
        Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp)) {
            Text(
                placeholder,
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Full stage: an optional focused cell, then a grid of every other shown member; clicking a grid
 * cell focuses it and clicking the focused cell clears focus.
 */
@Composable
fun RoomVideoStage(
    session: RoomSession,
    roster: List<RoomMember>,
    host: String,
    modifier: Modifier = Modifier,
) {
    // Snapshot as a list so the remember blocks below recompute when the set of feeds changes in
    // content.
    val camera = session.receiver.sources.toList()
    // Only granted members and the host appear; sortedWith is stable, so members tied on host,
    // speaking and camera keep their roster order.
    val order = remember(roster, camera) {
        roster.filter { it.granted || it.address == host }.sortedWith(
            compareByDescending<RoomMember> { it.address == host }
                .thenByDescending { it.speaking }
                .thenByDescending { cameraKey(it, host) in camera },
        )
    }
    // Addresses whose camera feed is shown, capped at the tier's tile count.
    val live = remember(order, camera) {
        // Feeds are handed out in stage order, so members past the cap keep hasVideo false and
        // show their bubble even though the receiver has their source; with a cap of 2 and three
        // feeds, the third by order gets a bubble.
        order
            .filter { cameraKey(it, host) in camera }
            .take(RoomVideoTier.maxTiles)
            .map { it.address }
            .toSet()
    }
    val focused = session.focused
    Column(modifier = modifier) {
        // Shown when the session reports its camera was paused while the app was in the
        // background.
        if (session.cameraPausedByBackground) {
            Text(
                "The camera stopped in the background while audio continued. Viewers see your bubble instead of your picture.",
                Modifier.padding(bottom = 8.dp),
                color = tokens.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (focused != null) {
            // The focused address may be missing from the ordered list, for example if it lost its
            // grant; the cell then shows the masked address and never the speaking state.
            val member = order.firstOrNull { it.address == focused }
            StageCell(
                address = focused,
                nick = member?.nick.orEmpty(),
                isSelf = focused == host,
                hasVideo = focused in live,
                speaking = member != null && member.speaking,
                receiver = session.receiver,
                active = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(stageAspect()),
                onClick = { session.focused = null },
            )
            Spacer(Modifier.height(8.dp))
        }
        // Three narrower columns when a focused cell takes the top, two otherwise.
        LazyVerticalGrid(
            columns = GridCells.Fixed(if (focused != null) 3 else 2),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The focused member is left out of the grid so it appears only once.
            val rest = order.filter { it.address != focused }
            // Items are keyed by address, so addresses must be unique among the shown members; the
            // key also lets a tile keep its state as the order changes.
            items(rest, key = { it.address }) { m ->
                StageCell(
                    address = m.address,
                    nick = m.nick,
                    isSelf = m.address == host,
                    hasVideo = m.address in live,
                    speaking = m.speaking,
                    receiver = session.receiver,
                    modifier = Modifier.aspectRatio(stageAspect()),
                    onClick = { session.focused = m.address },
                )
            }
        }
    }
}

/** Receiver source key of a member: the host's own camera is keyed by the empty string. */
private fun cameraKey(member: RoomMember, host: String): String =
    if (member.address == host) "" else member.address

/** Aspect ratio of the stage, taken from the video tier's width and height. */
internal fun stageAspect(): Float =
    RoomVideoTier.width.toFloat() / RoomVideoTier.height

/** Small draggable picture-in-picture frame of the room stage, with microphone,
 *  expand and leave controls. It shows the focused member, else the loudest
 *  speaker, else the host. */
@Composable
fun MiniPlayer(session: RoomSession, client: QrmClient, modifier: Modifier = Modifier) {
    // Drag and fling animations run in this scope because the pointer handler cannot suspend on
    // them without blocking the next gesture.
    val scope = rememberCoroutineScope()
    // Offset from the frame's laid-out place; it starts at zero, the resting corner, and is
    // applied as a translation so moving it needs no relayout.
    val offset = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    val dp = LocalDensity.current
    val cfg = LocalConfiguration.current
    val reduceMotion = rememberReducedMotion()
    // Reach of the other corners in pixels: x is how far the 168 dp frame can move left with a 24
    // dp margin, y how far it can move down keeping 140 dp free at the bottom; both follow screen
    // size and density.
    val bounds = remember(cfg, dp) {
        with(dp) {
            val w = 168.dp
            Offset(
                (cfg.screenWidthDp.dp - w - 24.dp).toPx(),
                (cfg.screenHeightDp.dp - w / stageAspect() - 140.dp).toPx(),
            )
        }
    }
    val t = tokens
    val rs = client.rooms
    val shape = InnerShape
    // Without room info the host is "", which cameraKey also maps to "", so the local camera key
    // is looked up.
    val broadcast = rs.info?.host ?: ""
    val cameraKeys = session.receiver.sources.toList()
    val rosterNow = rs.roster.toList()
    // Prefers a speaking member with a feed, then any speaker, then the host's own entry; it may
    // be null when none of those exist.
    val speaker = remember(rosterNow, cameraKeys) {
        rs.roster.firstOrNull { it.speaking && cameraKey(it, broadcast) in cameraKeys }
            ?: rs.roster.firstOrNull { it.speaking }
            ?: rs.roster.firstOrNull { it.address == broadcast }
    }
    // Focus beats the speaker, which beats the host address, so with no room info and no focus or
    // speaker the shown address is the empty string.
    val shown = session.focused ?: speaker?.address ?: broadcast
    val shownMember = rs.roster.firstOrNull { it.address == shown }
    val live = cameraKey(shown, broadcast) in cameraKeys
    // Feeds other than the shown one; with three sources and the shown member live the badge reads
    // two, and the clamp keeps it at zero when nothing is live.
    val others = (cameraKeys.size - (if (live) 1 else 0)).coerceAtLeast(0)
    Box(
        modifier = modifier
            .graphicsLayer {
                translationX = offset.value.x
                translationY = offset.value.y
            }
            .width(168.dp)
            .aspectRatio(stageAspect())
            .clip(shape)
            .background(if (live) Color.Black else t.glassStrong)
            .border(1.dp, t.hairline, shape)
            .pointerInput(bounds, reduceMotion) {
                // Predicts where a fling would come to rest, so a fast flick toward a corner
                // selects that corner even if the finger lifts halfway.
                val decay = splineBasedDecay<Offset>(this)
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Stops any corner animation still running so the drag continues from where
                    // the frame is now.
                    scope.launch { offset.stop() }
                    val tracker = VelocityTracker()
                    tracker.addPosition(down.uptimeMillis, down.position)
                    var moved = false
                    // Any reported movement marks the gesture as a drag; only a press with no
                    // movement counts as a tap.
                    drag(down.id) { change ->
                        val delta = change.positionChange()
                        // Consuming each change keeps parents and the stage from also handling
                        // this drag.
                        change.consume()
                        moved = true
                        tracker.addPosition(change.uptimeMillis, change.position)
                        scope.launch { offset.snapTo(offset.value + delta) }
                    }
                    if (!moved) {
                        // A tap on the frame returns to the full room.
                        session.expand()
                    } else {
                        // The fling velocity is taken from the recorded positions, starting with
                        // the down event.
                        val velocity = tracker.calculateVelocity()
                        val initialVelocity = Offset(velocity.x, velocity.y)
                        val thrown = decay.calculateTargetValue(Offset.VectorConverter, offset.value, initialVelocity)
                        // Worked example with bounds (600, 1200) and a predicted rest at (-200,
                        // 700): -200 + 300 is above 0, so x is 0, and 700 is above 600, so y is
                        // 1200.
                        val corner = nearestCorner(thrown, bounds)
                        scope.launch {
                            // With reduced motion the frame jumps to the corner; otherwise it
                            // animates there, starting at the release velocity so the motion
                            // carries on smoothly.
                            if (reduceMotion) offset.snapTo(corner)
                            else offset.animateTo(corner, initialVelocity = initialVelocity)
                        }
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The mini cell passes hasVideo as true because the shown member has already been checked
        // against the feed list.
        if (live) StageCell(
            address = shown,
            nick = shownMember?.nick.orEmpty(),
            isSelf = shown == broadcast,
            hasVideo = true,
            speaking = shownMember != null && shownMember.speaking,
            receiver = session.receiver,
            modifier = Modifier.fillMaxSize(),
        ) else MiniCard(client, session, others)
        if (others > 0) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .clip(PillShape)
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 7.dp, vertical = 2.dp)
            ) {
                Text(
                    Copy.othersLive(others),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Row(Modifier.align(Alignment.TopEnd).padding(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The icon shows whether audio is granted, while a tap asks to toggle the raised hand.
            MiniControl(
                if (rs.audioGranted) Icons.Filled.Mic else Icons.Filled.MicOff,
                "Microphone",
            ) { rs.hand(!rs.handUp) }
            MiniControl(Icons.Filled.OpenInFull, "Expand") { session.expand() }
            MiniControl(Icons.Filled.Close, "Leave room") { session.leave() }
        }
    }
}

/** What the PIP shows when the shown member has no video: the listening or
 *  broadcasting state, the room title and host, and the audio level. */
@Composable
private fun MiniCard(client: QrmClient, room: RoomSession, others: Int) {
    val t = tokens
    val rs = client.rooms
    // The reported level is clamped to 0..1 before animating, so the bar fraction stays in range.
    val amp by animateFloatAsState(
        rs.level.coerceIn(0f, 1f),
        label = "level",
    )
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (rs.isHost) TribeBadge(Tribe.RoomHost)
            else PresenceDot(true, pulse = true, size = 7.dp)
            Spacer(Modifier.width(6.dp))
            Text(
                if (rs.isHost) "Your broadcast" else "Listening",
                color = if (rs.isHost) t.onAir else t.live,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Column {
            // Both a missing info object and an empty title show "Untitled room".
            Text(
                rs.info?.title.orEmpty().ifEmpty { "Untitled room" },
                color = t.text,
                maxLines = 2,
                style = MaterialTheme.typography.titleSmall,
            )
            // The host caption appears only when room info and its host are present.
            rs.info?.host?.let { Caption(Brand.mask(it), maxLines = 1) }
        }
        // Audio level bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(PillShape)
                .background(t.textSecondary.copy(alpha = 0.25f)),
        ) {
            // The fill never drops below 2% of the width, so a silent room still shows a sliver.
            Box(
                modifier = Modifier
                    .fillMaxWidth(amp.coerceAtLeast(0.02f))
                    .fillMaxHeight()
                    .clip(PillShape)
                    .background(if (rs.isHost) t.onAir else t.live),
            )
        }
    }
}

/** Receiver source key of an address: the host's own camera is keyed by the empty string. */
private fun cameraKey(address: String, host: String): String =
    if (address == host) "" else address

/**
 * Round 26 dp control with a white 14 dp icon and a content description for accessibility, drawn
 * on a translucent black backing to stay visible over video.
 */
@Composable
private fun MiniControl(icon: ImageVector, label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(26.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.55f))
            .clickableNoRipple(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(14.dp), tint = Color.White)
    }
}

/** Snaps a thrown position to a corner: horizontally 0 or -bounds.x,
 *  vertically 0 or bounds.y, whichever half the throw ends in. */
internal fun nearestCorner(thrown: Offset, bounds: Offset): Offset {
    // The origin is the resting corner, so the other corners lie at negative x (left) and positive
    // y (down); each axis is chosen by comparing against half of its bound.
    return Offset(
        if (thrown.x + bounds.x / 2 > 0) 0f else -bounds.x,
        if (thrown.y > bounds.y / 2) bounds.y else 0f,
    )
}

/** Whether the system animator duration scale is off. An unreadable setting
 *  counts as animations on. */
@Composable
private fun rememberReducedMotion(): Boolean {
    val context = LocalContext.current
    // Read once per context, so a change to the setting while this stays composed is not picked
    // up.
    return remember(context) {
        runCatching {
            // The fallback of 1 treats a missing setting as normal speed; only a scale of exactly
            // 0 counts as reduced motion.
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)
    }
}

/*
 * Renders chat media as blurred, tap-to-reveal tiles and lays several of them out in a swipeable
 * row. BlurredMedia decodes a local file off the main thread through decode. It draws the image
 * blurred behind a dark scrim and hint text. It asks MediaReveal whether the id is revealed, and
 * taps go back through MediaReveal.reveal, so reveal state lives outside the composable.
 * MediaCarousel resolves each MediaRef to a file and download progress through caller lambdas and
 * passes them to BlurredMedia, as either one fixed-height tile or a snapping row with page dots.
 */
package chat.qrm

import android.graphics.BitmapFactory
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A single media surface that stays blurred until it is tapped to reveal.
 * `file == null` shows a placeholder instead.
 */
@Composable
fun BlurredMedia(
    file: File?,
    mediaId: String,
    nsfw: Boolean,
    modifier: Modifier = Modifier,
    progress: Float? = null,
    contentScale: ContentScale = ContentScale.Crop,
    onClick: (() -> Unit)? = null,
) {
    val themeTokens = tokens
    // Read during composition, so the blur, the overlay and the tap branch all follow what
    // MediaReveal reports for this id and nsfw flag; the composable itself keeps only the peek
    // step.
    val revealed = MediaReveal.isRevealed(mediaId, nsfw)
    // NSFW media takes two taps: the first one only changes the hint,
    // the second one reveals.
    var peeked by remember(mediaId) { mutableStateOf(false) }

    // Decode once, off the main thread; the blur is applied when drawing.
    val imageBitmap by produceState<ImageBitmap?>(initialValue = null, file) {
        // produceState restarts when file changes, so a finished download (null becoming a File)
        // starts the decode. Until it completes, or if it yields null, no Image is drawn and only
        // the glass background and overlay show.
        value = file?.let { decode(it, target = 1600) }
    }

    Box(
        modifier = modifier
            .clip(InnerShape)
            .background(themeTokens.glass)
            .clickableNoRipple {
                // A tap has three outcomes: a revealed tile forwards to onClick (nothing if none
                // was given), a present file not blocked by always-blur advances the reveal, and
                // anything else is ignored.
                when {
                    revealed -> onClick?.invoke()
                    // When always-blur is on, NSFW media cannot be revealed from here at all;
                    // non-NSFW media is not affected by that setting.
                    file != null && (!nsfw || !MediaReveal.alwaysBlurNsfw) -> {
                        // The first tap on NSFW media only sets peeked, which changes the hint to
                        // "Reveal NSFW"; non-NSFW media skips this step and reveals on the first
                        // tap.
                        if (nsfw && !peeked) peeked = true
                        else {
                            // Cleared before revealing, so that if the item is hidden again later
                            // it starts over at the first-tap hint.
                            peeked = false
                            MediaReveal.reveal(mediaId, nsfw)
                        }
                    }
                    else -> Unit // still downloading, or NSFW while always-blur is on
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        imageBitmap?.let {
            // Blurred by 32 dp while hidden and by 0 once revealed. Unbounded edge treatment lets
            // the blur spread past the image bounds, and the outer clip to InnerShape keeps it
            // inside the tile.
            Image(
                painter = BitmapPainter(it),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .blur(if (revealed) 0.dp else 32.dp, BlurredEdgeTreatment.Unbounded),
                contentScale = contentScale,
            )
        }

        // Dark scrim over the image while it is not revealed.
        val scrimAlpha by animateFloatAsState(
            targetValue = if (revealed) 0f else 0.35f,
            label = "cover",
        )

        if (!revealed) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = scrimAlpha)),
            )
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The order matters here: a missing file is checked before the NSFW cases. An NSFW
                // item that is still downloading therefore shows progress or the waiting text, not
                // the always-blur notice. A null progress with no file falls through to "Waiting
                // for image".
                when {
                    file == null && progress != null -> CircularProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.size(28.dp),
                        color = Color.White,
                    )
                    file == null -> Text(
                        "Waiting for image",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.White,
                    )
                    // Shown instead of a tap hint because the click handler ignores taps on this
                    // item.
                    nsfw && MediaReveal.alwaysBlurNsfw -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.Warning,
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.size(16.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "Always blur NSFW is on",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.White,
                        )
                    }
                    else -> {
                        Icon(
                            Icons.Filled.Visibility,
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.size(22.dp),
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            when {
                                // peeked only becomes true for NSFW items, after their first tap.
                                nsfw && peeked -> "Reveal NSFW"
                                nsfw -> "Marked NSFW. Tap again to reveal."
                                else -> "Tap to reveal"
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.White,
                        )
                    }
                }
            }
        }

        // Corner tag that stays as a reminder after an NSFW reveal.
        if (revealed && nsfw) {
            // Declared after the image, so it is drawn above it and pinned to the top-start
            // corner.
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
                    .clip(PillShape)
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { Text("NSFW", color = Color.White, style = MaterialTheme.typography.labelSmall) }
        }
    }
}

/** Decode a (possibly large) local image file to an [ImageBitmap], downsampled
 * by powers of two while its width is more than twice [target].
 * Returns null if the file is missing or undecodable. */
private suspend fun decode(file: File, target: Int): ImageBitmap? = withContext(Dispatchers.IO) {
    // Any throwable raised while reading or decoding is caught, and getOrNull turns it into a null
    // result.
    runCatching {
        if (!file.exists()) return@runCatching null
        // Two-pass: read dimensions only first, then decode at power-of-2
        // sample so the decoded bitmap stays small.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // With inJustDecodeBounds set, no pixels are allocated and only the dimensions are filled
        // in. A width that is not positive means the header could not be read.
        if (bounds.outWidth <= 0) return@runCatching null
        var sample = 1
        // Only the width is checked; height plays no part. For example, with target 1600 a 7000 px
        // wide image gives 7000 > 3200, so sample becomes 2. Then 3500 > 3200 makes it 4, and 1750
        // stops the loop. Images up to 3200 px wide keep sample 1.
        while (bounds.outWidth / sample > target * 2) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // The second pass decodes pixels at the chosen sample size; a null from decodeFile passes
        // through the safe call unchanged.
        BitmapFactory.decodeFile(file.absolutePath, opts)?.asImageBitmap()
    }.getOrNull()
}

/** A horizontal swipe-row of blurred images with an index indicator. A single
 * item renders as a normal tap-to-reveal image (no swipe). */
@Composable
fun MediaCarousel(
    media: List<MediaRef>,
    file: (MediaRef) -> File?,
    progress: (MediaRef) -> Float?,
    modifier: Modifier = Modifier,
    /** Called for every item whenever the carousel's media list changes. */
    onAppear: (MediaRef) -> Unit = {},
) {
    // An empty list renders nothing and starts no effect.
    if (media.isEmpty()) return
    val themeTokens = tokens
    // Keyed on the list, so onAppear runs for every item on first composition. It runs again for
    // all items whenever an unequal list arrives, not only for the new ones.
    LaunchedEffect(media) {
        media.forEach { onAppear(it) }
    }
    // A single item gets no row, no dots and no onClick, so tapping it after reveal does nothing.
    if (media.size == 1) {
        BlurredMedia(
            file = file(media[0]),
            mediaId = media[0].id,
            nsfw = media[0].nsfw,
            modifier = modifier.height(240.dp),
            progress = progress(media[0]),
        )
        return
    }
    val listState = rememberLazyListState()
    // Reading firstVisibleItemIndex in composition recomposes the dots as the row scrolls.
    // Mid-swipe, the earlier item stays highlighted until it has scrolled fully out.
    val currentIndex = listState.firstVisibleItemIndex
    Column(modifier = modifier) {
        // Each tile fills the row's width and the snap fling settles on item boundaries, so one
        // image shows per page.
        LazyRow(
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            flingBehavior = rememberSnapFlingBehavior(lazyListState = listState),
        ) {
            // Keying by id keeps each tile's remembered state, such as the decoded bitmap and peek
            // step, with its item if the list changes order.
            items(media, key = { it.id }) { ref ->
                BlurredMedia(
                    file = file(ref),
                    mediaId = ref.id,
                    nsfw = ref.nsfw,
                    modifier = Modifier
                        .fillParentMaxWidth()
                        .height(240.dp),
                    progress = progress(ref),
                )
            }
        }
        
        Spacer(Modifier.height(8.dp))
        
        // Page indicator dots
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // One 6 dp dot is drawn per item. The dot whose index equals currentIndex uses the
            // accent colour, and the rest use a faded secondary colour.
            media.forEachIndexed { index, _ ->
                Box(
                    modifier = Modifier
                        .padding(horizontal = 3.dp)
                        .size(6.dp)
                        .clip(PillShape)
                        .background(
                            if (index == currentIndex) themeTokens.accent
                            else themeTokens.textSecondary.copy(alpha = 0.35f)
                        )
                )
            }
        }
    }
}

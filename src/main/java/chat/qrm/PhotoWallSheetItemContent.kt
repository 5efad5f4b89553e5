/*
 * Draws one cell of the photo wall grid: the photo at the given index as a square, possibly
 * blurred media tile, with a one-line audience summary pinned to its lower-left corner. Tapping
 * the tile stores the photo in the shared editing state through PhotoWallEditAction.
 */
package chat.qrm

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PhotoWallSheetItemContent(
    private val items: List<WallPhoto>,
    private val bulletin: BulletinBridge,
    private val editing: MutableState<WallPhoto?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index comes from the grid and must lie within items, or get throws.
        val photo = items.get(index)
        Box(
            modifier = Modifier.aspectRatio(ratio = 1.0f),
        ) {
            // The file is resolved with each photo's own owner as author, whereas the strip passes
            // one owner for every photo.
            BlurredMedia(
                file = bulletin.file(
                    media = photo.media,
                    author = photo.owner,
                ),
                mediaId = photo.media.id,
                nsfw = photo.media.nsfw,
                modifier = Modifier.fillMaxWidth().aspectRatio(ratio = 1.0f),
                onClick = remember(photo) {
                    // remember is keyed on the photo, so the same action object is reused across
                    // recompositions until the photo changes.
                    PhotoWallEditAction(
                        photo = photo,
                        editing = editing,
                    )
                },
            )
            // Aligned to the bottom-start of the outer square Box and padded 4 dp, so the caption
            // sits just inside the tile edge.
            Box(
                modifier = Modifier.align(alignment = Alignment.BottomStart).padding(all = 4.dp),
            ) {
                Caption(
                    text = audienceSummary(
                        audience = photo.audience,
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}

/*
 * Draws one 120 by 120 dp tile of the photo strip for the photo at the given index. The file is
 * resolved with the strip-wide owner as author, and the bulletin's progress entry for that media
 * id is passed along.
 */
package chat.qrm

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PhotoWallStripItemContent(
    private val items: List<WallPhoto>,
    private val bulletin: BulletinBridge,
    private val owner: String,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Unlike the sheet cell, this tile has no click handler and no audience caption.
        val photo = items.get(index)
        BlurredMedia(
            file = bulletin.file(
                media = photo.media,
                author = owner,
            ),
            mediaId = photo.media.id,
            nsfw = photo.media.nsfw,
            modifier = Modifier.width(width = 120.dp).height(height = 120.dp),
            progress = bulletin.progress.get(key = photo.media.id),
        )
    }
}

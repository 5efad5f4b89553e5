/*
 * Renders the author card for one lazy list item: tribe badges for the author's profile, the post
 * text as Markdown, an optional media carousel, a footer line with the timestamp, an edited marker
 * and a place caption, and an Edit button. All data comes from the constructor values, and
 * everything is drawn in the single composable invoke.
 */
package chat.qrm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AuthorItem(
    private val authorProfile: Profile?,
    private val authorOnline: Boolean,
    private val post: Post,
    private val bulletin: BulletinBridge,
    private val mine: Boolean,
    private val onEdit: (Post) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Glass(Modifier.fillMaxWidth(), padding = 16.dp) {
            TribeBadges(authorProfile)
            Spacer(Modifier.height(10.dp))
            Markdown(post.text)
            // The carousel and the spacer above it are only added when the post has media, so a
            // text-only post gets no extra gap.
            if (post.media.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                // file and onAppear read post.author, so they are keyed on post as well as
                // bulletin. progress looks items up by id only, so it is keyed on bulletin alone.
                MediaCarousel(
                    media = post.media,
                    file = remember(bulletin, post) { { item -> bulletin.file(item, post.author) } },
                    progress = remember(bulletin) { { item -> bulletin.progress[item.id] } },
                    modifier = Modifier.fillMaxWidth(),
                    onAppear = remember(bulletin, post) { { item -> bulletin.fetch(item, post.author) } },
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An edited post shows its stamp followed by " Edited". An unedited post shows
                // only the stamp.
                Caption(stamp(post.sortKey) + if (post.wasEdited) " Edited" else "")
                // The weighted spacer pushes the place caption to the right edge. A post with no
                // cell leaves that side empty.
                Spacer(Modifier.weight(1f))
                post.cell?.let { cell -> Caption(Copy.placeNamed(cell)) }
            }
            // The click lambda is remembered on both onEdit and post, so a new post or a new
            // callback gives a fresh closure instead of a stale one. The Edit button only appears
            // when mine is true.
            if (mine) { Spacer(Modifier.height(12.dp)); PillButton("Edit", onClick = remember(onEdit, post) { { onEdit(post) } }) }
        }
    }
}

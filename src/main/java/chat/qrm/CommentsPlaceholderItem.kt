/*
 * Shows the caption that stands in for comments: an offline notice when the author is offline and
 * the post is not mine, otherwise "No comments yet."
 */
package chat.qrm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CommentsPlaceholderItem(
    private val authorOnline: Boolean,
    private val mine: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Caption(if (!authorOnline && !mine) "Comments are unavailable while the author is offline." else "No comments yet.")
    }
}

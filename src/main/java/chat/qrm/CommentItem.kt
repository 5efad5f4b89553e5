/*
 * Renders one comment row from a list by index, granting edit or delete rights from the viewer's
 * address and the post's author.
 */
package chat.qrm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun CommentItem(
    scope: LazyItemScope,
    index: Int,
    items: List<Comment>,
    myAddress: String,
    post: Post,
    bulletin: BulletinBridge,
    editingComment: MutableState<Comment?>,
    draft: MutableState<String>,
) {
    val c = items[index]
    val canEdit = c.editableBy(myAddress)
    val canDelete = c.deletableBy(myAddress, post.author)
    val onEdit = remember(c) { EditCommentAction(c, editingComment, draft) }
    // Remembered per bulletin, post and comment, so the row keeps a stable delete callback until
    // one of them changes.
    val onDelete: () -> Unit = remember(bulletin, post, c) { { bulletin.deleteComment(post.id, c.id) } }
    CommentRow(c, canEdit, canDelete, onEdit, onDelete)
}

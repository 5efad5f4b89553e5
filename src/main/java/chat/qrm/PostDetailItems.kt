/*
 * Turns post-detail data into lazy list entries. PostDetailItems holds everything as constructor
 * values and, when called with a LazyListScope, forwards them unchanged to postDetailItems, which
 * adds keyed items. Each item builds a small item class and invokes it with its own LazyItemScope.
 */
package chat.qrm

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/** Builds the post-detail list items. */
class PostDetailItems(
    private val comments: List<Comment>,
    private val authorProfile: Profile?,
    private val authorOnline: Boolean,
    private val post: Post,
    private val bulletin: BulletinBridge,
    private val mine: Boolean,
    private val onEdit: (Post) -> Unit,
    private val reactions: List<ReactionCount>,
    private val postId: String,
    private val editingComment: MutableState<Comment?>,
    private val draft: MutableState<String>,
) : (LazyListScope) -> Unit {
    /**
     * Arguments are passed by position in declaration order, so adding or reordering a parameter
     * must be mirrored in the class, in this call and in the function signature.
     */
    override fun invoke(scope: LazyListScope) {
        postDetailItems(
            comments,
            authorProfile,
            authorOnline,
            post,
            bulletin,
            mine,
            onEdit,
            reactions,
            postId,
            editingComment,
            draft,
            scope,
        )
    }
}

/** The author card, the reactions row, then the comments (or a placeholder when there are none). */
internal fun postDetailItems(
    comments: List<Comment>,
    authorProfile: Profile?,
    authorOnline: Boolean,
    post: Post,
    bulletin: BulletinBridge,
    mine: Boolean,
    onEdit: (Post) -> Unit,
    reactions: List<ReactionCount>,
    postId: String,
    editingComment: MutableState<Comment?>,
    draft: MutableState<String>,
    scope: LazyListScope,
) = with(scope) {
    // Both keys embed postId, so the author and reactions entries keep separate identities for
    // each post.
    item("author-$postId") { AuthorItem(authorProfile, authorOnline, post, bulletin, mine, onEdit)(this) }
    item("reactions-$postId") { ReactionsItem(reactions, authorOnline, mine, bulletin)(this) }
    // The placeholder's key is fixed. It cannot clash with a comment key, because it is only added
    // when comments is empty and items below then adds zero entries.
    if (comments.isEmpty()) item("no-comments") { CommentsPlaceholderItem(authorOnline, mine)(this) }
    // Each comment is keyed by its id, so item state follows the comment when others are added or
    // removed. Duplicate ids would produce duplicate keys, which Compose lazy lists reject.
    items(comments.size, key = { comments[it].id }) {
        CommentItem(this, it, comments, bulletin.myAddress, post, bulletin, editingComment, draft)
    }
}

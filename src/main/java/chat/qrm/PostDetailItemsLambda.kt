package chat.qrm

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/** Builds the post-detail list items. */
class PostDetailItemsLambda(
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
     * Arguments go to postDetailItems by position, with the list scope last. authorOnline and mine
     * are both Boolean, so swapping them would still compile.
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

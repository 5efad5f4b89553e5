/*
 * As a callback, puts a comment into edit mode by storing it in editingComment and copying its
 * text into the draft.
 */
package chat.qrm

import androidx.compose.runtime.MutableState

internal class EditCommentAction(
    private val comment: Comment,
    private val editingComment: MutableState<Comment?>,
    private val draft: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        editingComment.value = comment
        draft.value = comment.text
    }
}

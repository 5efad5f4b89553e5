/*
 * Wraps onOpen and one post as a no-argument callback that opens that post.
 */
package chat.qrm

internal class OpenPostAction(
    private val onOpen: (Post) -> Unit,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        onOpen(post)
    }
}

/*
 * Draws one TribeBadge per tribe key on the post, in list order, and tapping a badge passes its
 * key to onTribe.
 */
package chat.qrm

import androidx.compose.runtime.Composable

internal class TribeBadgeList(
    private val post: Post,
    private val onTribe: (String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        post.tribes.forEach { key ->
            TribeBadge(Tribe.Chosen(key)) { onTribe(key) }
        }
    }
}

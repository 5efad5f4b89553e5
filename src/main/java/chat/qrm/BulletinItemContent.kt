/*
 * Draws item i of a lazy list as a PostCard and remembers the open and tribe-filter callbacks, so
 * recompositions reuse the same callback objects.
 */
package chat.qrm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class BulletinItemContent(
    private val items: List<Any?>,
    private val bulletin: BulletinBridge,
    private val myName: String,
    private val onOpen: (Post) -> Unit,
    private val tribeFilter: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Each item must be a Post, or the cast fails at runtime.
        val post = items[i] as Post
        // The open action is rebuilt only when onOpen or post changes, while the filter setter is
        // remembered once and keeps the first tribeFilter state.
        PostCard(
            post,
            bulletin,
            myName,
            remember(onOpen, post) { OpenPostAction(onOpen, post) },
            remember { TribeFilterSetter(tribeFilter) },
        )
    }
}

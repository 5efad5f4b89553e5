/*
 * Draws a row of reaction buttons spaced 8dp apart, one for each kind, showing the counts from
 * reactions and sending clicks to bulletin.react.
 */
package chat.qrm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

internal class ReactionsItem(
    private val reactions: List<ReactionCount>,
    private val authorOnline: Boolean,
    private val mine: Boolean,
    private val bulletin: BulletinBridge,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The kinds come from Reactions.kinds, not from reactions, so a kind with no entry
            // still shows with a count of 0. For example, if reactions only has a count of 3 for
            // one kind, that button shows 3 and every other button shows 0.
            Reactions.kinds.forEach { kind ->
                val count = reactions.firstOrNull { it.kind == kind }?.count ?: 0
                // Buttons are enabled when the author is online or mine is true. The click lambda
                // is remembered on both bulletin and kind.
                ReactionButton(kind, count, enabled = authorOnline || mine, onClick = remember(bulletin, kind) { { bulletin.react(kind) } })
            }
        }
    }
}

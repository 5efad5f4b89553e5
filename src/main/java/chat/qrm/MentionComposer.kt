/*
 * Shows a mention picker for a message draft. It reads the draft, looks for an active mention
 * query, gathers matching candidates from the bulletin's profiles and the buddy list, and lists
 * them as tappable rows. Tapping a row builds a completed draft and hands it back through onDraft.
 * The picker holds no state of its own, so the caller must pass that new value back in as draft
 * for the picker to update or hide.
 */
package chat.qrm

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
fun MentionPicker(
    draft: String,
    onDraft: (String) -> Unit,
    client: QrmClient,
    buddies: List<Buddy>,
    modifier: Modifier = Modifier,
) {
    val t = tokens
    val query = Mentions.activeQuery(draft)
    // Candidates are looked up only while a query is active. Without one the list stays empty, and
    // the client's own address is passed to the lookup along with the sources.
    val candidates = query?.let { q ->
        Mentions.candidates(q, client.bulletin.profiles, buddies, client.address)
    } ?: emptyList()

    // Visibility follows the query, not the list, so an active query with no matches still shows
    // the panel with the empty caption.
    AnimatedVisibility(visible = query != null, enter = fadeIn(), exit = fadeOut()) {
        Column(
            modifier
                .fillMaxWidth()
                .clip(CardShape)
                .background(t.glassStrong),
        ) {
            Label(Copy.MENTION_PICKER_TITLE, Modifier.padding(horizontal = 14.dp, vertical = 10.dp))
            if (candidates.isEmpty()) {
                Caption(
                    Copy.MENTION_PICKER_EMPTY,
                    Modifier.padding(horizontal = 14.dp).padding(bottom = 10.dp),
                )
            } else {
                candidates.forEach { c ->
                    MentionRow(c) { onDraft(Mentions.complete(draft, c.address)) }
                }
            }
        }
    }
}

@Composable
private fun MentionRow(c: Mentions.Candidate, onClick: () -> Unit) {
    val t = tokens
    Row(
        Modifier
            .fillMaxWidth()
            .clickableNoRipple(onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When a candidate has no flag, the row starts directly with the name.
        c.flag?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
        // The weight gives the name the remaining width, so a long name is cut to one line while
        // the handle keeps its space.
        Text(
            c.name, Modifier.weight(1f), color = t.text,
            maxLines = 1, style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            "@${c.name}",
            color = if (c.linked) t.accent else t.textSecondary,
            maxLines = 1, style = MaterialTheme.typography.bodySmall,
        )
    }
}

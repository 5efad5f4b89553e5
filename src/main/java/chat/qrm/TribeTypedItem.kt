/*
 * Renders a single lazy-list row for typedTag as full-width clickable text in the accent color,
 * not the text color TribeItemContent uses, and passes that exact string to onPick on tap.
 */
package chat.qrm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TribeTypedItem(
    private val onPick: (String) -> Unit,
    private val typedTag: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            typedTag,
            style = MaterialTheme.typography.bodyLarge,
            color = tokens.accent,
            modifier =
                Modifier.fillMaxWidth()
                    .clickableNoRipple { onPick(typedTag) }
                    .padding(vertical = 8.dp),
        )
    }
}

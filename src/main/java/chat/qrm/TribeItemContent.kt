/*
 * Renders one tag from a string list as a full-width clickable lazy-list row in the text color,
 * passing the tag itself to onPick when tapped.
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

internal class TribeItemContent(
    private val items: List<String>,
    private val onPick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The same string is both displayed and picked; an index outside items throws.
        val tag = items[index]
        Text(
            tag,
            style = MaterialTheme.typography.bodyLarge,
            color = tokens.text,
            modifier =
                Modifier.fillMaxWidth()
                    .clickableNoRipple { onPick(tag) }
                    .padding(vertical = 8.dp),
        )
    }
}

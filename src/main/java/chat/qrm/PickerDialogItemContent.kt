/*
 * Renders one row of a lazy list of value/label pairs as full-width clickable text, showing the
 * label and passing the paired value to onPick when tapped.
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

internal class PickerDialogItemContent(
    private val items: List<Pair<String, String>>,
    private val onPick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The pair is read as value first, label second; an index outside items throws from the
        // list lookup.
        val (value, label) = items[index]
        Text(
            label,
            style = MaterialTheme.typography.bodyLarge,
            color = tokens.text,
            modifier =
                Modifier.fillMaxWidth()
                    .clickableNoRipple { onPick(value) }
                    .padding(vertical = 8.dp),
        )
    }
}

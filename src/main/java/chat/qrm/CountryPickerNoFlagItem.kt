/*
 * Renders the fixed "No flag" row, which passes the empty code to onPick when tapped.
 */
package chat.qrm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CountryPickerNoFlagItem(private val selected: String, private val onPick: (String) -> Unit) {

    @Composable
    fun invoke(scope: LazyItemScope) {
        // An empty selected code means no country is chosen, so this row shows as selected.
        val noFlagSelected = (selected.isEmpty())
        CountryRow(
            flag = "\uD83C\uDFF3",
            title = "No flag",
            selected = noFlagSelected,
            onTap = { onPick("") }
        )
    }
}

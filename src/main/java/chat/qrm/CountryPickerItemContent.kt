/*
 * Renders the country row at a list index, with its flag emoji (or empty text when there is none),
 * title and selection mark.
 */
package chat.qrm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class CountryPickerItemContent(private val items: List<String>, private val selected: String, private val onPick: (String) -> Unit) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val code = items[index]
        // Remembering keyed on onPick and code keeps one tap action across recompositions.
        CountryRow(
            flag = Flag.emoji(code).orEmpty(),
            title = Flag.title(code),
            selected = (selected == code),
            onTap = remember(onPick, code) { CountryPickerSelectAction(onPick, code) }
        )
    }
}

/*
 * Shows a searchable flag dialog: the typed query narrows Flag.all by each code's title, and the
 * list puts a no-flag row above the matches. A pick goes to onPick, while Cancel or an outside tap
 * goes to onDismiss, so the caller decides when the dialog closes. CountryRow draws one tappable
 * row, with its selection shown by colour and a check.
 */
package chat.qrm

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Choose a flag: "No flag" (an empty code), then every country whose name matches the search.
 * [selected] is the current code, or "" for none.
 */
@Composable
fun CountryPicker(selected: String, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // Held in this composable, so the search starts empty each time the dialog enters composition
    // again.
    var query by remember { mutableStateOf("") }
    // The list is refiltered on every recomposition. The query is trimmed and an empty one matches
    // every code. For example, " fr " becomes "fr" and matches a title such as "France" regardless
    // of case.
    val codes = Flag.all.filter { Flag.title(it).contains(query.trim(), ignoreCase = true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(Copy.FLAG_TITLE) },
        text = {
            Column {
                GlassInput(query, { query = it }, Copy.FLAG_SEARCH)
                LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    // The no-flag row sits outside the filter, so it still shows when the search
                    // matches nothing.
                    item { CountryPickerNoFlagItem(selected, onPick).invoke(this) }
                    // The row count comes from the filtered codes, so indexes handed to the item
                    // content refer to codes as filtered now.
                    items(
                        codes.size,
                        key = CountryPickerItemsKey({ it!! }, codes),
                        contentType = CountryPickerItemsContentType(CountryPickerNullContentType, codes),
                    ) { CountryPickerItemContent(codes, selected, onPick).invoke(this, it) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** One row of the country picker: flag, name, and a check on the selected one. */
@Composable
fun CountryRow(flag: String, title: String, selected: Boolean, onTap: () -> Unit) {
    // The whole row takes the tap without a ripple; the accent title and check show the choice
    // instead.
    Row(
        Modifier.fillMaxWidth().clickableNoRipple(onTap).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(flag, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the title the remaining width and pushes the check to the row's end.
        Text(title, Modifier.weight(1f), color = if (selected) tokens.accent else tokens.text, style = MaterialTheme.typography.bodyLarge)
        // The check only appears on the selected row, so unselected rows leave that space empty.
        if (selected) Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tokens.accent)
    }
}

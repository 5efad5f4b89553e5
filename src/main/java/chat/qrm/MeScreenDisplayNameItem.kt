/*
 * Renders the display-name card: a text field bound to a shared name state, and a pill showing the
 * flag for the stored country value that sets a shared picking flag when tapped. The class only
 * reads and writes the MutableState objects it is given, so their owner sees every edit and
 * decides what the picking flag opens; invoke is a composable that takes the LazyItemScope of the
 * list item it is drawn in.
 */
package chat.qrm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

class MeScreenDisplayNameItem(
    private val nameState: MutableState<String>,
    private val tokens: Tokens,
    private val pickingCountryState: MutableState<Boolean>,
    private val countryState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Glass(Modifier.fillMaxWidth()) {
            Label("Display name")
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each keystroke is written straight into nameState, so the field always shows
                // what the state holds, with no trimming or length limit applied here.
                GlassInput(
                    value = nameState.value,
                    onValueChange = { nameState.value = it },
                    placeholder = "Choose a display name",
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // clip comes before background so the fill follows PillShape. Padding comes after
                // clickableNoRipple so the padded area is tappable too.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .height(48.dp)
                        .clip(PillShape)
                        .background(tokens.glassStrong)
                        .border(1.dp, tokens.hairline, PillShape)
                        .clickableNoRipple { pickingCountryState.value = true }
                        .padding(horizontal = 14.dp),
                ) {
                    // When Flag.emoji returns null for a country value it cannot map, the white
                    // flag is shown instead, so the pill is never blank.
                    Text(Flag.emoji(countryState.value) ?: "🏳", style = MaterialTheme.typography.titleLarge)
                }
            }
            Spacer(Modifier.height(6.dp))
            Caption("Your chosen flag is independent of your location.")
        }
    }
}

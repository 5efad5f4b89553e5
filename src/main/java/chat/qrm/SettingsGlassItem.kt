/*
 * Shows the same two setting rows as SettingsContent, wrapped in a full-width Glass card and
 * shaped as a lazy list item. The LazyItemScope argument is never read. Both switches write their
 * toggled value first and then call save with all eleven fields, so either toggle also passes
 * along the other flag's current value and every other profile holder.
 */
package chat.qrm

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Takes the same eleven fields in the same order as SettingsContent, and all of them reach save on
 * every toggle.
 */
@Suppress("ktlint", "detekt")
internal class SettingsGlassItem(private val mentionable: MutableState<Boolean>, private val bulletin: BulletinBridge, private val name: MutableState<String>, private val tribes: SnapshotStateList<String>, private val showOnMap: MutableState<Boolean>, private val precision: MutableState<Precision>, private val country: MutableState<String>, private val client: QrmClient, private val audience: MutableState<Audience>, private val discoverable: MutableState<Boolean>, private val store: BuddyStore) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // The fillMaxWidth modifier makes the card span the full width of the list item.
        Glass(Modifier.fillMaxWidth()) {
            // The title and detail are passed positionally here, with the same text that
            // SettingsContent passes by name.
            SettingRow(
                "Allow mentions",
                "Let other people @ mention you. Turning this off redacts your address in their text and stops their devices from sending posts that mention you.",
            ) {
                // The mentionable state is assigned before save, so save receives the toggled
                // value.
                Switch(
                    checked = mentionable.value,
                    onCheckedChange = {
                        mentionable.value = it
                        save(bulletin, tribes, client, store, name, showOnMap, precision, country, audience, mentionable, discoverable)
                    },
                )
            }
            // The 12 dp spacer matches the gap used in SettingsContent.
            Spacer(Modifier.height(12.dp))
            SettingRow(
                "Discoverable",
                "Appear in search and make mentions of you link to your profile.",
            ) {
                // The discoverable toggle follows the same order, assigning first and then saving,
                // while mentionable keeps its current value.
                Switch(
                    checked = discoverable.value,
                    onCheckedChange = {
                        discoverable.value = it
                        save(bulletin, tribes, client, store, name, showOnMap, precision, country, audience, mentionable, discoverable)
                    },
                )
            }
        }
    }
}

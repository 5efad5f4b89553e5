/*
 * Lays out two labelled switch rows in a column slot, one for the mentionable flag and one for
 * discoverable, with a 12 dp gap between them. Each switch writes its toggled value into its own
 * state and then calls save with all eleven fields. A change to either flag therefore also carries
 * the other flag's current value. The ColumnScope argument is never read.
 */
package chat.qrm

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint", "detekt")
private class SettingsContent(private val mentionable: MutableState<Boolean>, private val bulletin: BulletinBridge, private val name: MutableState<String>, private val tribes: SnapshotStateList<String>, private val showOnMap: MutableState<Boolean>, private val precision: MutableState<Precision>, private val country: MutableState<String>, private val client: QrmClient, private val audience: MutableState<Audience>, private val discoverable: MutableState<Boolean>, private val store: BuddyStore) :
    @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        scope: ColumnScope,
    ) {
        SettingRow(
            title = "Allow mentions",
            detail = "Let other people @ mention you. Turning this off redacts your address in their text and stops their devices from sending posts that mention you.",
        ) {
            // The mentionable state is written before save is called, so save gets the updated
            // holder alongside the unchanged discoverable one.
            Switch(
                checked = mentionable.value,
                onCheckedChange = {
                    mentionable.value = it
                    save(bulletin, tribes, client, store, name, showOnMap, precision, country, audience, mentionable, discoverable)
                },
            )
        }
        // A fixed 12 dp vertical gap separates the mentions row from the discoverable row.
        Spacer(Modifier.height(12.dp))
        SettingRow(
            title = "Discoverable",
            detail = "Appear in search and make mentions of you link to your profile.",
        ) {
            // This follows the same write-then-save order as the mentions switch. Here
            // discoverable carries the new value and mentionable is passed as it stands.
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

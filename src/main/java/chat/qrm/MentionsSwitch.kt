/*
 * Shows a single switch bound to the mentionable flag. Each toggle stores the new value in that
 * state, then passes every holder this class keeps to save, so the other profile fields travel
 * with it unchanged.
 */
package chat.qrm

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

@Suppress("ktlint", "detekt")
private class MentionsSwitch(private val mentionable: MutableState<Boolean>, private val bulletin: BulletinBridge, private val name: MutableState<String>, private val tribes: SnapshotStateList<String>, private val showOnMap: MutableState<Boolean>, private val precision: MutableState<Precision>, private val country: MutableState<String>, private val client: QrmClient, private val audience: MutableState<Audience>, private val discoverable: MutableState<Boolean>, private val store: BuddyStore) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading mentionable.value here subscribes the switch to the state, so it redraws when
        // the flag changes elsewhere. The write comes before save, so save sees the new value.
        Switch(
            checked = mentionable.value,
            onCheckedChange = {
                mentionable.value = it
                save(bulletin, tribes, client, store, name, showOnMap, precision, country, audience, mentionable, discoverable)
            },
        )
    }
}

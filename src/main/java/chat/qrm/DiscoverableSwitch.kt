/*
 * Shows a single switch bound to the discoverable flag. Each toggle stores the new value in that
 * state, then passes every holder this class keeps to save, so the other profile fields travel
 * with it unchanged.
 */
package chat.qrm

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

@Suppress("ktlint", "detekt")
private class DiscoverableSwitch(private val discoverable: MutableState<Boolean>, private val bulletin: BulletinBridge, private val name: MutableState<String>, private val tribes: SnapshotStateList<String>, private val showOnMap: MutableState<Boolean>, private val precision: MutableState<Precision>, private val country: MutableState<String>, private val client: QrmClient, private val audience: MutableState<Audience>, private val mentionable: MutableState<Boolean>, private val store: BuddyStore) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The state is assigned before save is called, so save receives a discoverable holder that
        // already carries the toggled value. save takes the fields in its own order, not the
        // constructor's.
        Switch(
            checked = discoverable.value,
            onCheckedChange = {
                discoverable.value = it
                save(bulletin, tribes, client, store, name, showOnMap, precision, country, audience, mentionable, discoverable)
            },
        )
    }
}

/*
 * Renders the map part of a settings list as a lazy-list item, working on profile state that the
 * caller owns and passes in. The switch writes showOnMap. Turning it on starts a coarse-location
 * permission request. Turning it off sets precision to Off and saves the whole profile at once.
 * While the switch is on, chips pick the precision, and captions show caveats, including any
 * problem the bulletin reports.
 */
package chat.qrm

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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

/** The map section of the Me screen: the "Show on map" switch, the precision chips and the map caveats. */
internal class MapSettingsItem(
    private val bulletin: BulletinBridge,
    private val showOnMap: MutableState<Boolean>,
    private val client: QrmClient,
    private val precision: MutableState<Precision>,
    private val name: MutableState<String>,
    private val tribes: SnapshotStateList<String>,
    private val country: MutableState<String>,
    private val audience: MutableState<Audience>,
    private val mentionable: MutableState<Boolean>,
    private val discoverable: MutableState<Boolean>,
    private val store: BuddyStore,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * The class is itself a composable function of LazyItemScope, so it can be handed to a lazy
     * list as an item; the scope is not read.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Location is asked for, as the Rooms tab does, unless already allowed; then it is requested.
        val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { client.requestLocation() }
        Glass(Modifier.fillMaxWidth()) {
            SettingRow(
                "Show on map",
                "Turning this on requests location; turning it off removes you from every map.",
                trailing = {
                    Switch(
                        showOnMap.value,
                        { on ->
                            showOnMap.value = on
                            // Precision is set to Off before the save below, so the saved profile
                            // carries Off. Switching on leaves precision unchanged, and the
                            // launcher's callback calls requestLocation whatever the permission
                            // answer is.
                            if (on) ask.launch(Manifest.permission.ACCESS_COARSE_LOCATION) else precision.value = Precision.Off
                            // Turning the map off is saved right away.
                            if (!on) save(bulletin, tribes, client, store, name, showOnMap, precision, country, audience, mentionable, discoverable)
                        },
                    )
                },
            )
            // After an off-then-on toggle, precision is still Off, which matches no chip, so none
            // shows as selected until one is picked.
            if (showOnMap.value) {
                Spacer(Modifier.height(12.dp))
                Label("Map precision")
                Spacer(Modifier.height(8.dp))
                FlowRow(Modifier.fillMaxWidth()) {
                    // Picking a chip only writes the shared precision state; this item does not
                    // call save for it.
                    listOf(Precision.Country, Precision.City, Precision.Neighborhood).forEach { p ->
                        PrecisionChip(Copy.precisionLabel(p), Distance.cellAcross(p, country.value), precision.value == p) { precision.value = p }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Caption("Your device rounds the location before signing it, so precise coordinates never leave.")
                // This caption appears only when mapProblem is non-null.
                bulletin.mapProblem?.let {
                    Spacer(Modifier.height(8.dp))
                    Caption(Copy.mapNotCarried(it))
                }
            }
        }
    }
}

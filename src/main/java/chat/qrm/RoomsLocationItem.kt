/*
 * Renders a full-width Glass list row that explains why location is needed and offers a button
 * that launches the given launcher with the coarse location permission. The launcher's Boolean
 * result is handled wherever the launcher was registered, not here.
 */
package chat.qrm

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// List item asking for coarse location, which is needed to find nearby rooms.
internal class RoomsLocationItem(val ask: ManagedActivityResultLauncher<String, Boolean>) :
    @Composable ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        scope.apply {
            Glass(Modifier.fillMaxWidth()) {
                Text("Rooms are found by where you are.", color = tokens.text, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Caption("The app searches with a 5-character cell, about 5 km across.")
                Spacer(Modifier.height(12.dp))
                // Only a tap starts the permission request; showing this row never asks for
                // permission on its own.
                PillButton(
                    text = "Allow location",
                    onClick = { ask.launch(Manifest.permission.ACCESS_COARSE_LOCATION) },
                    accent = true,
                )
            }
        }
    }
}

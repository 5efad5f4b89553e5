/*
 * Draws a full-width glass card in a lazy list where the user can back up the address key. The
 * button starts the launcher supplied by the caller, and any note held in the caller's state
 * appears under it.
 */
package chat.qrm

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MeScreenBackupItem(
    private val backupAddress: ManagedActivityResultLauncher<String, Uri?>,
    private val compactButton: Modifier,
    private val backupNote: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Glass(Modifier.fillMaxWidth()) {
            Label("Address key")
            Spacer(Modifier.height(8.dp))
            // Keying remember on the launcher keeps one click lambda across recompositions. It is
            // rebuilt only when a different launcher instance arrives, and it always passes the
            // same fixed string as the launcher's input.
            val onBackup = remember(backupAddress) { { backupAddress.launch("sidewalk-address.key") } }
            PillButton(text = "Backup address", onClick = onBackup, modifier = compactButton)
            // When backupNote holds null, no caption is drawn. Reading value here makes the card
            // recompose whenever the caller updates the note.
            backupNote.value?.let { Caption(it) }
        }
    }
}

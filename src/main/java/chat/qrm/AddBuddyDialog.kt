package chat.qrm

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

// ——— The view tree ——————————————————————————————————————————————————

@Composable internal fun EmptyThread(online: Boolean, modifier: Modifier = Modifier) {
    // An online buddy with no messages shows nothing.
    if (!online) {
        // The caller's modifier is passed straight through so the caller decides placement;
        // ChatScreen, for one, centres it.
        Text("Buddy offline", modifier,
            color = tokens.textSecondary, style = MaterialTheme.typography.titleMedium)
    }
}

// ——— Dialogs ————————————————————————————————————————————————————————

@Composable internal fun AddBuddyDialog(initial: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // Keyed on initial, so a new initial value resets any edits.
    var addr by remember(initial) { mutableStateOf(initial) }
    // Dismissing by back or an outside tap calls onDismiss only, so any edits are dropped unsaved.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Retie a peer") },
        text = { Column {
            // Trimming on every change drops spaces at either end as they are typed or pasted, so
            // the prefix and length checks see the bare address.
            OutlinedTextField(addr, { addr = it.trim() },
                textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                placeholder = { Text("qrm address") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None))
            Spacer(Modifier.height(12.dp))
            // The caption sits under the field as a hint and does not react to the typed text.
            Caption("Shown by the name they publish.")
        } },
        confirmButton = { TextButton(onClick = { onSave(addr) }, enabled = addr.startsWith("qrm://") && addr.length > 32) { Text("tie") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("cancel") } })
}

package chat.qrm

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** A switch bound to the NSFW flag. */
@Composable
fun NsfwSwitch(nsfw: MutableState<Boolean>) {
    // Each toggle writes straight into the caller's state; no local copy.
    Switch(checked = nsfw.value, onCheckedChange = { nsfw.value = it })
}

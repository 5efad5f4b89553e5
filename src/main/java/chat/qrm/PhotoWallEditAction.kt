/*
 * Click handler that marks one photo as being edited by storing it in shared Compose state.
 */
package chat.qrm

import androidx.compose.runtime.MutableState

internal class PhotoWallEditAction(
    private val photo: WallPhoto,
    private val editing: MutableState<WallPhoto?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = photo
    }
}

package chat.qrm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SignalWifiOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Lazy list item showing [problem] as a quiet state with a no-signal icon, inside a full-width Glass.
 */
internal class RoomQuietItem(val problem: String) :
    @Composable ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        scope.apply {
            Glass(Modifier.fillMaxWidth()) { QuietState(problem, Icons.Filled.SignalWifiOff) }
        }
    }
}

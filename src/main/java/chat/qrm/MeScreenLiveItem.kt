/*
 * Wraps the live section of the me screen in a full-width glass card and hands all drawing inside
 * it to MeGlassContent.
 */
package chat.qrm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager

/**
 * Holds the live-section state and callbacks so the list can pass them through to
 * MeGlassContent unchanged.
 */
class MeScreenLiveItem(
    private val t: Tokens,
    private val client: QrmClient,
    private val clipboard: ClipboardManager,
    private val compactButton: Modifier,
    private val compact: Boolean,
    private val demo: Boolean,
    private val onGoLive: (video: Boolean, onMap: Boolean) -> Unit,
    private val cameraLive: MutableState<Boolean>,
    private val showOnMap: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Glass(Modifier.fillMaxWidth()) {
            // A fresh MeGlassContent is built on every recomposition of this item. The arguments
            // are positional, so their order must match its constructor, and with() puts the
            // instance in scope so its Content runs inside the Glass block.
            with(MeGlassContent(
                t,
                client,
                clipboard,
                compactButton,
                compact,
                demo,
                onGoLive,
                cameraLive,
                showOnMap,
            )) { Content() }
        }
    }
}

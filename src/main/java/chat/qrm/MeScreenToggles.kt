/*
 * Draws a list-item card of five toggle rows, each showing a current value and sending changes
 * onward. The accept-requests, stay-online and demo rows report through caller callbacks. The wake
 * row updates the shared MutableState and then WakePush. The NSFW row reads and writes
 * MediaReveal.alwaysBlurNsfw directly.
 */
package chat.qrm

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * The card with the accept-unknown, stay-online, wake-for-messages, always-blur-NSFW and demo
 * toggles, drawn as a list item.
 */
internal class MeScreenToggles(
    private val client: QrmClient,
    private val onAcceptUnknown: (Boolean) -> Unit,
    private val store: BuddyStore,
    private val onStayOnline: (Boolean) -> Unit,
    private val demo: Boolean,
    private val onDemo: (Boolean) -> Unit,
    private val wake: MutableState<Boolean>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        Glass(Modifier.fillMaxWidth()) {
            // The checked value comes from the client, but a change goes only to the callback, so
            // the row moves once that callback updates client.acceptUnknown.
            ToggleRow(
                "Accept requests",
                "A stranger's first message shows up here for you to accept or ignore",
                checked = client.acceptUnknown,
            ) { onAcceptUnknown(it) }
            ToggleRow(
                "Stay online in background",
                "A quiet notification keeps you reachable",
                checked = store.stayOnline,
            ) { onStayOnline(it) }
            // The caption follows wake.value. The state is set before WakePush.setEnabled, so the
            // row and its caption switch on the same tap.
            ToggleRow(
                Copy.WAKE_PUSH,
                if (wake.value) Copy.WAKE_PUSH_ON_CAPTION else Copy.WAKE_PUSH_CAPTION,
                checked = wake.value,
            ) { wake.value = it; WakePush.setEnabled(context, it) }
            // The only row that writes its setting itself rather than through a callback or
            // passed-in state.
            ToggleRow(
                Copy.ALWAYS_BLUR_NSFW,
                Copy.ALWAYS_BLUR_NSFW_CAPTION,
                checked = MediaReveal.alwaysBlurNsfw,
            ) { MediaReveal.alwaysBlurNsfw = it }
            ToggleRow(
                "Demo mode",
                "Use a simulated buddy without a network connection",
                checked = demo,
            ) { onDemo(it) }
        }
    }
}

/*
 * Bundles every input that meScreenList needs (callbacks, shared MutableState holders, the client,
 * store, launcher, activity and context) into one object that is itself a function of
 * LazyListScope, so it can stand in for a list-content lambda. Each invoke forwards all captured
 * values plus the given scope; nothing is kept or changed here. The state holders are shared by
 * reference, so writes made inside meScreenList reach whoever created them.
 */
package chat.qrm

import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import kotlinx.coroutines.CoroutineScope

/** Builds the list content by forwarding its captured arguments and the list scope to [meScreenList]. */
class MeScreenListContent(
    val demo: Boolean,
    val onInfo: () -> Unit,
    val tokens: Tokens,
    val client: QrmClient,
    val clipboard: ClipboardManager,
    val compactButton: Modifier,
    val compact: Boolean,
    val onGoLive: (Boolean, Boolean) -> Unit,
    val cameraLive: MutableState<Boolean>,
    val showOnMap: MutableState<Boolean>,
    val onAddBuddy: () -> Unit,
    val store: BuddyStore,
    val backup: ManagedActivityResultLauncher<String, Uri?>,
    val backupNote: MutableState<String?>,
    val name: MutableState<String>,
    val pickingCountry: MutableState<Boolean>,
    val country: MutableState<String>,
    val tribes: SnapshotStateList<String>,
    val pickingTribe: MutableState<Boolean>,
    val precision: MutableState<Precision>,
    val audience: MutableState<Audience>,
    val bulletin: BulletinBridge,
    val mentionable: MutableState<Boolean>,
    val discoverable: MutableState<Boolean>,
    val wallOpen: MutableState<Boolean>,
    val activity: ComponentActivity,
    val scope: CoroutineScope,
    val reserving: MutableState<Boolean>,
    val onAcceptChange: (Boolean) -> Unit,
    val onOnlineChange: (Boolean) -> Unit,
    val wake: MutableState<Boolean>,
    val context: Context,
    val onDemoChange: (Boolean) -> Unit,
    val relay: String,
    val onRelayChange: (String) -> Unit
) : (LazyListScope) -> Unit {
    /**
     * Whenever this object runs as list content, it adds no items of its own. Everything the list
     * shows comes from meScreenList, called with this scope as the last argument.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        // The order must follow meScreenList's parameters exactly. Many neighbours share a type,
        // such as the Boolean flags and the MutableState<Boolean> holders, so a swapped pair would
        // still compile but wire the wrong state.
        meScreenList(demo, onInfo, tokens, client, clipboard, compactButton, compact, onGoLive, cameraLive, showOnMap, onAddBuddy, store, backup, backupNote, name, pickingCountry, country, tribes, pickingTribe, precision, audience, bulletin, mentionable, discoverable, wallOpen, activity, scope, reserving, onAcceptChange, onOnlineChange, wake, context, onDemoChange, relay, onRelayChange, lazyListScope)
    }
}

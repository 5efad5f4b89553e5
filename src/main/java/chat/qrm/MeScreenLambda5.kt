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
class MeScreenLambda5(
    val flag: Boolean,
    val onBack: () -> Unit,
    val tokens: Tokens,
    val client: QrmClient,
    val clipboard: ClipboardManager,
    val modifier: Modifier,
    val flag1: Boolean,
    val onAction: (Boolean, Boolean) -> Unit,
    val state: MutableState<Boolean>,
    val state1: MutableState<Boolean>,
    val onDismiss: () -> Unit,
    val store: BuddyStore,
    val launcher: ManagedActivityResultLauncher<String, Uri?>,
    val state2: MutableState<String?>,
    val state3: MutableState<String>,
    val state4: MutableState<Boolean>,
    val state5: MutableState<String>,
    val list: SnapshotStateList<String>,
    val state6: MutableState<Boolean>,
    val state7: MutableState<Precision>,
    val state8: MutableState<Audience>,
    val bridge: BulletinBridge,
    val state9: MutableState<Boolean>,
    val state10: MutableState<Boolean>,
    val state11: MutableState<Boolean>,
    val activity: ComponentActivity,
    val scope: CoroutineScope,
    val state12: MutableState<Boolean>,
    val function1: (Boolean) -> Unit,
    val onChange: (Boolean) -> Unit,
    val state13: MutableState<Boolean>,
    val context: Context,
    val function12: (Boolean) -> Unit,
    val text: String,
    val function13: (String) -> Unit
) : (LazyListScope) -> Unit {
    /**
     * Holds no state of its own. All list state lives in the captured MutableState and
     * SnapshotStateList values, which survive each time this runs.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        // The order must match meScreenList exactly, with the list scope last. Many arguments
        // share a type, so swapping two states or callbacks would still compile but mix up screen
        // behaviour.
        meScreenList(flag, onBack, tokens, client, clipboard, modifier, flag1, onAction, state, state1, onDismiss, store, launcher, state2, state3, state4, state5, list, state6, state7, state8, bridge, state9, state10, state11, activity, scope, state12, function1, onChange, state13, context, function12, text, function13, lazyListScope)
    }
}

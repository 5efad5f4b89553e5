/*
 * Declares the preference stores and keys for notes, identity and buddy data, a faint chat colour
 * palette, small helpers that read or assign a MutableState, and the Map pane. The helpers only
 * touch `value`, so a write made through them triggers Compose recomposition just as a direct
 * assignment would. MapScreen reads the client's cell and running flags while composing. It passes
 * the two button taps to the caller's callbacks, so navigation and session work happen outside
 * this pane.
 */
package chat.qrm

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The preferencesDataStore delegate keeps one DataStore per process for each file name, so each
 * store name should be declared only once, as these top-level properties do.
 */
private val Context.notePrefs by preferencesDataStore("notes")
/**
 * The keys are typed as strings, so any structured value kept under them has to be encoded into
 * one string before writing.
 */
private val NotesKey = stringPreferencesKey("route_notes")
private val PingKey = stringPreferencesKey("ping_channel_id")
private val Context.identityStore by preferencesDataStore(name = "identity")
/**
 * Internal so other files can read and write buddy data; although the key names end in array, the
 * value stored under each is a single string.
 */
internal val BuddyKey = stringPreferencesKey("buddy_beacons_array")
internal val MsgKey = stringPreferencesKey("buddy_messages_array")
internal val Context.buddyStore by preferencesDataStore(name = "buddy_beacons")

/**
 * Colours are packed ARGB, so the leading 0x22 gives each of the eight entries about 13% opacity,
 * making them a faint tint rather than a solid fill.
 */
internal val ChatPalette = listOf(
    Color(0x2200FFCC), Color(0x224F7BFF), Color(0x229D8CFF), Color(0x22FFEB7A),
    Color(0x22FF2DAB), Color(0x22FF8A00), Color(0x2238E56F), Color(0x2200E5FF),
)

internal fun tabValue(state: MutableState<Tab>): Tab = state.value

private fun buddyValue(state: MutableState<Buddy?>): Buddy? = state.value

private fun cellValue(state: MutableState<String?>): String? = state.value

private fun flagValue(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning MutableState.value schedules recomposition of every composable that read this state.
 */
internal fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun roomValue(state: MutableState<String?>): String? = state.value

private fun searchValue(state: MutableState<String?>): String? = state.value

internal fun queryValue(state: MutableState<String>): String = state.value

internal fun enabledValue(state: MutableState<Boolean>): Boolean = state.value

internal fun setEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setSelection(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun postValue(state: MutableState<Post?>): Post? = state.value

private fun draftValue(state: MutableState<String>): String = state.value

private fun kindValue(state: MutableState<PostKind>): PostKind = state.value

private fun pendingValue(state: MutableState<Post?>): Post? = state.value

/**
 * Launches the collector built by billingCollector(client) in the caller's scope, so it is
 * cancelled when that scope is cancelled.
 */
internal fun billingPrompt(scope: CoroutineScope, client: QrmClient, it: String) {
    scope.launch(block = billingCollector(client))
}

/**
 * Clears the selection before expanding the session, so the expanded view opens with nothing
 * selected.
 */
private fun clearAndExpandRooms(session: RoomSession, state: MutableState<String?>) {
    setSelection(state, null)
    session.expand()
}

/**
 * Follows the same order as clearAndExpandRooms: the selection is reset to null first, then the
 * session expands.
 */
private fun clearAndExpandOpen(session: RoomSession, state: MutableState<String?>) {
    setSelection(state, null)
    session.expand()
}

@Composable
internal fun MapScreen(
    client: QrmClient,
    store: BuddyStore,
    onRooms: () -> Unit,
    onOpen: () -> Unit,
) {
    val t = tokens
    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PaneHeader("Map", topPadding = 0.dp)
        Caption("Rooms appear by 5 km cell.")
        Spacer(Modifier.height(24.dp))
        Glass {
            Label("Your cell")
            Spacer(Modifier.height(6.dp))
            // A null cell falls back to the "Not located" label below.
            val cell = client.cell
            Text(
                cell ?: "Not located",
                color = t.text,
                style = MaterialTheme.typography.headlineSmall.copy(fontFamily = FontFamily.Monospace),
            )
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Unlike Go live, "Rooms near me" has no enabled condition and simply invokes
                // onRooms.
                PillButton("Rooms near me", onRooms)
                // Going live needs a running, non-demo client.
                PillButton("Go live", onOpen, primary = true, enabled = client.isRunning && !client.isDemo)
            }
        }
    }
}

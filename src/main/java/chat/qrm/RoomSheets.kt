/*
 * Bottom sheets for opening or joining a room, both built on one private frame: a transparent
 * sheet that opens straight to full height, with the ground, a title and the body. Opening
 * requests permissions and then calls client.rooms.open. Joining either enters a room reference
 * directly or first resolves a name and shows the outcome. Both buttons stay disabled while the
 * client is not running.
 */
package chat.qrm

import android.Manifest
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** A room sheet: a title over [content], on the sheet ground. */
@Composable
private fun RoomSheet(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // skipPartiallyExpanded opens the sheet at full height at once. The transparent container lets
    // the sheetGround gradient show inside the card corners.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = CardShape,
        containerColor = Color.Transparent,
    ) {
        Column(Modifier.sheetGround().padding(horizontal = 24.dp).padding(bottom = 32.dp)) {
            Text(title, color = tokens.text, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}

/** Open my own room, listed in my cell when I have been located, unless not [listed]. */
@Composable
fun OpenRoomSheet(client: QrmClient, session: RoomSession, listed: Boolean, onClose: () -> Unit, onOpened: () -> Unit) {
    val context = LocalContext.current
    var title by remember { mutableStateOf("") }
    // When listed is false the cell is dropped, so the room opens with no place. With no located
    // cell it is null either way.
    val cell = client.cell?.takeIf { listed }
    RoomSheet("Open a room", onClose) {
        GlassInput(title, { title = it }, Copy.ROOM_UNTITLED, Modifier.fillMaxWidth())
        cell?.let { Caption(Copy.placeNamed(it), Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(16.dp))
        // The camera permission is requested only when the session already wants the camera, so a
        // voice-only room never prompts for it.
        val wanted = if (session.cameraWanted) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        else arrayOf(Manifest.permission.RECORD_AUDIO)
        PillButton(Copy.GO_LIVE, {
            // ask runs its block whatever the user answered, so open is tried regardless. onOpened
            // runs only when open returns true.
            session.ask(context, *wanted) {
                if (client.rooms.open(title.trim(), "chat", cell)) onOpened()
            }
        }, primary = true, enabled = client.isRunning, modifier = Modifier.fillMaxWidth())
    }
}

/** Join by room id, join line or reserved name; a name is looked up first. */
@Composable
fun JoinRoomSheet(
    client: QrmClient,
    session: RoomSession,
    store: BuddyStore,
    prefill: String?,
    onClose: () -> Unit,
    onJoined: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on prefill: a new prefill resets the field, while recompositions with the same prefill
    // keep what was typed.
    var value by remember(prefill) { mutableStateOf(prefill.orEmpty()) }
    var status by remember { mutableStateOf<String?>(null) }
    fun join(room: String) {
        // Always joins with mic and camera off, and a blank name becomes Guest. Success is judged
        // by the room phase having left Idle, since session.join returns nothing.
        session.join(room, store.myName.ifBlank { "Guest" }, false, false)
        if (client.rooms.phase != RoomPhase.Idle) onJoined()
    }
    RoomSheet("Join a room", onClose) {
        Caption(JoinCopy.CAPTION)
        Spacer(Modifier.height(12.dp))
        GlassInput(value, { value = it; status = null }, JoinCopy.PLACEHOLDER, Modifier.fillMaxWidth())
        if (value.isNotBlank() && !RoomNames.looksLikeRoomRef(value)) {
            Caption(JoinCopy.NAME_HOLD, Modifier.padding(top = 8.dp))
        }
        status?.let { Caption(it, Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(16.dp))
        PillButton("Join", {
            val v = value.trim()
            // A room id or join line is joined at once. Anything else is treated as a name and
            // resolved in a scope tied to this sheet, so closing the sheet cancels an unfinished
            // lookup.
            if (RoomNames.looksLikeRoomRef(v)) join(v)
            else scope.launch {
                status = JoinCopy.lookingUp(v)
                // The lookingUp text shows until resolve returns. A live result joins its join
                // line and clears the status, and every other outcome leaves its own message.
                status = when (val o = RoomNames.resolve(v)) {
                    is RoomNames.Outcome.Live -> { join(o.room.joinLine); null }
                    is RoomNames.Outcome.Quiet -> JoinCopy.nameQuiet(o.name)
                    is RoomNames.Outcome.Unreserved -> JoinCopy.nameUnreserved(o.name)
                    RoomNames.Outcome.NoAnswer -> JoinCopy.NO_ANSWER
                    RoomNames.Outcome.Illegal -> JoinCopy.NAME_ILLEGAL
                }
            }
        }, primary = true, enabled = client.isRunning && value.isNotBlank(), modifier = Modifier.fillMaxWidth())
    }
}

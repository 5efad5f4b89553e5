/*
 * Renders one lazy-list item as a row with two pill buttons, one to open a room and one to join by
 * code. Both are enabled only while the client is running, and the open button also reflects
 * whether the client is already in a room.
 */
package chat.qrm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/**
 * Both callbacks are passed straight to the buttons; the client is read during composition for
 * running and in-room state.
 */
internal class ActionsItemContent(private val client: QrmClient, private val onOpen: () -> Unit, private val onJoin: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
                    // The buttons are spaced 10dp apart and top-aligned.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // The on-air colour only shows while not already in a room.
                        PillButton(
                            "Open a room", onOpen, icon = Icons.Filled.Sensors,
                            enabled = client.isRunning, busy = client.rooms.inRoom,
                            warn = if (client.rooms.inRoom) null else tokens.onAir,
                        )
                        // It takes no busy or warn state, so it stays enabled while in a room.
                        PillButton("Join by code", onJoin, icon = Icons.Filled.QrCode2, enabled = client.isRunning)
                    }
                }
}

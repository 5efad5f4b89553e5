/*
 * Draws the body of the app's root box: the screen for the selected tab, with a mini player on top
 * while a room is minimized. Screens get no state directly; each gets callbacks that write to the
 * shared MutableState holders. So a tap can switch tabs, open a sheet (named by strings such as
 * "open", "join", "info" or "unlisted"), start a post, or open a buddy, and the composables that
 * read those holders react.
 */
package chat.qrm

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class QrmAppBoxContent(
    private val client: QrmClient,
    private val store: BuddyStore,
    private val session: RoomSession,
    private val bulletin: BulletinBridge,
    private val billing: Billing,
    private val appContext: Context?,
    private val boxScope: BoxScope,
    private val tabState: MutableState<Tab>,
    private val sheetState: MutableState<String?>,
    private val joinPrefillState: MutableState<String?>,
    private val editingPostState: MutableState<Post?>,
    private val composingState: MutableState<PostKind?>,
    private val openPostState: MutableState<Post?>,
    private val openState: MutableState<Buddy?>,
    private val addingState: MutableState<String?>,
    private val scanningState: MutableState<Boolean>,
    private val relayState: MutableState<String>,
    private val demoState: MutableState<Boolean>
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Reading tabState.value during composition means any tab change recomposes this body with
        // the new screen.
        when (tabState.value) {
            Tab.Map -> MapScreen(
                client, store,
                { tabState.value = Tab.Rooms },
                { sheetState.value = "open" }
            )
            // The join callback clears joinPrefillState before opening the sheet, so it starts
            // empty. Tapping a room joins it under the stored name, or "Guest" when that name is
            // blank.
            Tab.Rooms -> RoomsScreen(
                client, store,
                { sheetState.value = "open" },
                { joinPrefillState.value = null; sheetState.value = "join" }
            ) { r ->
                session.join(r.roomId, store.myName.ifBlank { "Guest" }, false, false)
            }
            // Starting a post nulls editingPostState first, so the composer treats it as a new
            // post of that kind, not an edit.
            Tab.Bulletin -> BulletinScreen(
                bulletin, store.myName,
                { kind -> editingPostState.value = null; composingState.value = kind },
                { openPostState.value = it }
            )
            Tab.Chats -> BuddyListScreen(
                client, store,
                { openState.value = it },
                { addingState.value = it },
                { scanningState.value = true },
                { sheetState.value = "info" }
            )
            // Toggling online both saves the choice and sets OnlineService, which needs appContext
            // to be non-null or the !! throws. Turning demo off stops the client and restarts it
            // with the current relay and every stored buddy address.
            Tab.Me -> MeScreen(
                client, store, bulletin, billing,
                relay = relayState.value,
                onRelayChange = { relayState.value = it },
                onOnlineChange = { on ->
                    store.stayOnline(on)
                    OnlineService.set(appContext!!, on)
                },
                onAcceptChange = { accept ->
                    client.acceptRequests(accept)
                    store.acceptRequests(accept)
                },
                demo = demoState.value,
                onDemoChange = { d ->
                    demoState.value = d
                    store.setDemo(d)
                    bulletin.setDemo(d)
                    if (d) client.startDemo()
                    else { client.stop(); client.start(relayState.value, store.buddies.map { it.address }) }
                },
                onInfo = { sheetState.value = "info" },
                // Off the map, the room opens unlisted.
                onOpenRoom = { cam, onMap -> sheetState.value = if (onMap) "open" else "unlisted"; session.wantCamera(cam) },
                onAddBuddy = { addingState.value = "" }
            )
        }
        // The mini player shows only when the room is presented as Mini and the client is still in
        // a room. with(boxScope) gives access to align, which pins it top-end below the status
        // bar.
        if (session.presentation == RoomPresentation.Mini && client.rooms.inRoom) with(boxScope) {
            MiniPlayer(
                session, client,
                Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(12.dp)
            )
        }
    }
}

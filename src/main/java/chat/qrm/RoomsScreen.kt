package chat.qrm

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/** Where I am and the rooms listed around it; [problem] when the gateway failed. */
data class Nearby(
    val cell: String? = null,
    val rooms: List<Pair<String, RoomInfo>> = emptyList(),
    val problem: String? = null,
)

/**
 * Locates this device once location is allowed, takes its 5-character cell, and asks the
 * gateway for the rooms listed in that cell.
 */
suspend fun refreshRoomsScreen(
    context: Context,
    client: QrmClient,
    loading: MutableState<Boolean>,
    allowed: MutableState<Boolean>,
    nearby: MutableState<Nearby>,
) {
    allowed.value = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    if (!allowed.value) return
    loading.value = true
    // Not located yet: the caption keeps saying so.
    val where = Location.current(context)
    if (where != null) {
        val cell = Geohash.encode(where.first, where.second, 5)
        client.cell = cell
        nearby.value = Gateway.rooms(Geohash.bbox(cell)).fold(
            { cells -> Nearby(cell, cells.flatMap { c -> c.rooms.map { c.cell to it } }) },
            { Nearby(cell, problem = JoinCopy.NO_ANSWER) },
        )
    }
    loading.value = false
}

/** The Rooms tab: open or join a room, and the rooms near me. */
@Composable
fun RoomsScreen(
    client: QrmClient,
    store: BuddyStore,
    onOpen: () -> Unit,
    onJoin: () -> Unit,
    onEnter: (RoomInfo) -> Unit,
) {
    val context = LocalContext.current
    val loading = remember { mutableStateOf(false) }
    val allowed = remember { mutableStateOf(false) }
    val nearby = remember { mutableStateOf(Nearby()) }
    // Each answer to the location prompt looks again.
    var answers by remember { mutableIntStateOf(0) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { answers++ }
    LaunchedEffect(answers) { refreshRooms(context, client, loading, allowed, nearby) }
    val rooms = nearby.value.rooms
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        PaneHeader(Copy.TAB_ROOMS)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = LocalBottomBarInset.current),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { ActionsItemContent(client, onOpen, onJoin)(this) }
            item { CaptionItemContent(allowed, nearby)(this) }
            if (!allowed.value) item { RoomsLocationItem(ask)(this) }
            nearby.value.problem?.let { p -> item { RoomQuietItem(p)(this) } }
            items(rooms.size, key = { rooms[it].second.roomId }) { RoomItemContent(rooms, onEnter)(this, it) }
        }
    }
}

/** One listed room: its title, host, head count and cell. */
@Composable
fun RoomCard(room: RoomInfo, code: String, onEnter: () -> Unit) {
    Glass(Modifier.fillMaxWidth(), onClick = onEnter) {
        Text(
            room.title.ifEmpty { Copy.ROOM_UNTITLED },
            color = tokens.text,
            style = MaterialTheme.typography.titleMedium,
        )
        Caption("${Brand.mask(room.host)} · ${Copy.hereCount(room.members)} · ${Copy.placeNamed(code)}", maxLines = 1)
    }
}

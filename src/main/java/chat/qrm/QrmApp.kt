package chat.qrm

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Relay multiaddr that `relay` starts from. It is passed to client.start once, when the client is
 * not yet running.
 */
const val DEFAULT_RELAY: String =
    "/dns4/hub.example/udp/4387/quic-v1/p2p/12D3KooWDEZFngcEzBKFhgWBGxZBTCivMWDXUQgdsHCyujsuqbfr"

@Composable
fun QrmApp(client: QrmClient, store: BuddyStore, session: RoomSession, inRoomView: Boolean, incomingLink: String?, onLinkHandled: () -> Unit) {
    // The states that the tab content writes are held as objects and handed to it whole.
    val tabState = remember { mutableStateOf(Tab.Chats) }
    var tab by tabState
    val openState = remember { mutableStateOf<Buddy?>(null) }
    var open by openState
    val addingState = remember { mutableStateOf<String?>(null) }
    var adding by addingState
    val scanningState = remember { mutableStateOf(false) }
    var scanning by scanningState
    val sheetState = remember { mutableStateOf<String?>(null) }   // null | "open" | "unlisted" | "join" | "info"
    var sheet by sheetState
    val joinPrefillState = remember { mutableStateOf<String?>(null) }
    var joinPrefill by joinPrefillState
    val relayState = remember { mutableStateOf(DEFAULT_RELAY) }
    val relay by relayState
    val demoState = remember { mutableStateOf(false) }
    var openProfile by remember { mutableStateOf<String?>(null) }   // address of an open profile
    val openPostState = remember { mutableStateOf<Post?>(null) }   // open bulletin post
    var openPost by openPostState
    val composingState = remember { mutableStateOf<PostKind?>(null) }   // open compose sheet
    var composing by composingState
    val editingPostState = remember { mutableStateOf<Post?>(null) }
    var editingPost by editingPostState
    val scope = rememberCoroutineScope()
    val bulletin = client.bulletin
    val activity = LocalContext.current as? ComponentActivity
    // Each purchased product refreshes my verified record in this composition's scope, so it is
    // cancelled if QrmApp leaves composition.
    val billing = remember { Billing { billingPrompt(scope, client, it) } }
    LaunchedEffect(activity) { activity?.let { billing.start(it) } }
    // Keyed on the phase, so this reruns on every phase change, and on the presentation, so a join
    // refused within one frame still ends. Joining is excluded so a join in progress is not ended
    // before the client reports being in the room.
    LaunchedEffect(client.rooms.phase, session.presentation) {
        if (!client.rooms.inRoom && client.rooms.phase != RoomPhase.Joining) session.ended()
    }
    // Reruns when either flag changes. updatePip runs every time, including when the camera is not
    // wanted.
    LaunchedEffect(session.cameraWanted, session.active) {
        if (session.cameraWanted && session.active) {
            activity?.let { session.startCamera(it, it) }
        }
        (activity as? MainActivity)?.updatePip()
    }
    
    val appContext = LocalContext.current.applicationContext

    // A link containing "?room=" opens the join sheet on the Rooms tab, prefilled. Any other link
    // goes to the add-buddy dialog. onLinkHandled runs in both cases so the caller can drop the
    // link.
    LaunchedEffect(incomingLink) {
        if (incomingLink != null) {
            if (incomingLink.contains("?room=")) {
                joinPrefill = incomingLink
                sheet = "join"
                tab = Tab.Rooms
            } else {
                adding = incomingLink
            }
            onLinkHandled()
        }
    }

    // Gate strangers, optionally stay online when backgrounded, and start the
    // client once with every buddy's address.
    LaunchedEffect(Unit) {
        // Unit key: this runs once each time QrmApp enters composition. The isRunning check keeps
        // a fresh composition from starting the client twice. `relay` is read only here, so later
        // changes to it do not restart the client.
        client.acceptRequests(store.acceptUnknown)
        if (store.stayOnline) OnlineService.set(appContext, true)
        if (!client.isRunning) client.start(relay, store.buddies.map { it.address })
    }

    // Clearing client.problem is what dismisses this dialog; the room problem below works the same
    // way.
    client.problem?.let { msg ->
        AlertDialog(
            onDismissRequest = { client.problem = null },
            confirmButton = { TextButton(onClick = { client.problem = null }) { Text("OK") } },
            title = { Text("Problem") },
            text = { Text(msg) }
        )
    }
    
    client.rooms.problem?.let { msg ->
        AlertDialog(
            onDismissRequest = { client.rooms.problem = null },
            confirmButton = { TextButton(onClick = { client.rooms.problem = null }) { Text("OK") } },
            title = { Text("Problem") },
            text = { Text(msg) }
        )
    }

    client.bulletin.problem?.let { msg ->
        AlertDialog(
            onDismissRequest = { client.bulletin.problem = null },
            confirmButton = { TextButton(onClick = { client.bulletin.problem = null }) { Text("OK") } },
            title = { Text("Problem") },
            text = { Text(msg) }
        )
    }

    // The early return skips everything after this block, so the buddy dialog, room sheets and
    // compose sheet are not shown in room view. The host falls back to "" while room info is null.
    if (inRoomView) {
        Ground {
            RoomVideoStage(session, client.rooms.roster, client.rooms.info?.host ?: "", Modifier.fillMaxSize())
        }
        return
    } else {
    Ground {
        when {
            // Scanning covers every other screen. A scanned code follows the same "?room=" rule as
            // incoming links.
            scanning -> ScanScreen(
                onBack = { scanning = false },
                onResult = { code ->
                    scanning = false
                    if (code.contains("?room=")) {
                        joinPrefill = code
                        sheet = "join"
                        tab = Tab.Rooms
                    } else {
                        adding = code
                    }
                }
            )
            // The tabs and detail screens show unless the room is in Full presentation, so they
            // show while a join goes on collapsed. In Full, a join in progress shows the room
            // screen's "finding the host" state.
            session.presentation != RoomPresentation.Full -> {
                // Detail screens cover the tabs.
                val detailProfile = openProfile
                // Precedence: open post, then profile, then chat, then the tabs. Opening a profile
                // from a post leaves the post on top until it is closed.
                when {
                    openPost != null -> {
                        // `!!` because a delegated var cannot be smart-cast after the null check. My
                        // own post shows as last saved, so Edit starts from the saved text.
                        val post = openPost!!.let { open -> bulletin.mine.find { it.id == open.id } ?: open }
                        // When the author has no known profile, your own profile is shown in its
                        // place.
                        PostDetailScreen(
                            post = post,
                            bulletin = bulletin,
                            myAddress = client.address,
                            myName = store.myName,
                            profile = bulletin.profiles[post.author] ?: bulletin.myProfile,
                            authorOnline = post.author == client.address || client.presence[post.author] == true,
                            onBack = { openPost = null },
                            onEdit = { editingPost = it; composing = it.kind }
                        )
                    }
                    detailProfile != null -> {
                        // Message works for online people; edit only on your own
                        // card while hosting.
                        ProfileScreen(
                    address = detailProfile,
                    bulletin = bulletin,
                    myAddress = client.address,
                    online = detailProfile == client.address || client.presence[detailProfile] == true,
                    active = detailProfile == client.address && client.rooms.isHost,
                    onBack = { openProfile = null },
                    onOpenPost = { openPost = it },
                    onViewOnMap = { openProfile = null; open = null; tab = Tab.Map }
                        )
                    }
                    open != null -> {
                        val buddy = open!!
                        ChatScreen(client, store, buddy, onBack = { open = null }, onMessage = { openProfile = it })
                    }
                    else -> {
                        Box(modifier = Modifier.fillMaxSize()) {
                            // 120.dp is used only until BottomBar reports its real height. Content
                            // gets that height plus 12.dp, e.g. 120 + 12 = 132.dp.
                            var bottomBarHeight by remember { mutableStateOf(120.dp) }
                            CompositionLocalProvider(LocalBottomBarInset provides bottomBarHeight + 12.dp) {
                                QrmAppBoxContent(
                                    client, store, session, bulletin, billing, appContext,
                                                   this@Box, tabState, sheetState, joinPrefillState, editingPostState, composingState, openPostState, openState,
                                                   addingState, scanningState, relayState, demoState
                                )()
                            }
                            Column(
                                modifier = Modifier.align(Alignment.BottomCenter)
                            ) {
                                BottomBar(
                                    tab = tab,
                                    onTab = { tab = it },
                                    inCall = client.rooms.inRoom,
                                    online = client.link == LinkState.Online,
                                    onHeight = { bottomBarHeight = it }
                                )
                            }
                        }
                    }
                }
            }
            else -> RoomScreen(client, store, session, onCollapse = { session.collapse() }, onOpenProfile = { openProfile = it })
        }
    }
    }

    // Saving both stores the address and tells the client to accept it.
    adding?.let { code ->
        AddBuddyDialog(code, onDismiss = { adding = null }, onSave = { a ->
            store.add(a); client.accept(a); adding = null
        })
    }

    // Any sheet value other than these shows no sheet.
    when (sheet) {
        "open", "unlisted" -> OpenRoomSheet(
            client,
            session,
            listed = sheet == "open",
            onClose = { sheet = null },
            onOpened = { sheet = null; session.expand() }
        )
        "join" -> JoinRoomSheet(
            client,
            session,
            store,
            joinPrefill,
            onClose = { sheet = null },
            onJoined = { sheet = null; session.expand() }
        )
        "info" -> InfoSheet(onDismiss = { sheet = null })
    }
    // Closing also clears editingPost, so the next compose starts from an empty post.
    composing?.let { kind ->
        ComposeSheet(bulletin, kind, client.fix, store.buddies,
            client.rooms.favourites, editingPost,
            onDismiss = { composing = null; editingPost = null })
    }
}


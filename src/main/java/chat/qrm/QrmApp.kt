package chat.qrm

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Relay multiaddr that `relay` starts from. It is passed to client.start once, when the client is
 * not yet running.
 */
const val DEFAULT_RELAY: String =
    "/dns4/hub.example/udp/4387/quic-v1/p2p/12D3KooWDEZFngcEzBKFhgWBGxZBTCivMWDXUQgdsHCyujsuqbfr"

@Composable
fun QrmApp(client: QrmClient, store: BuddyStore, session: RoomSession, inRoomView: Boolean, incomingLink: String?, onLinkHandled: () -> Unit) {
    var tab by remember { mutableStateOf(Tab.Chats) }
    var open by remember { mutableStateOf<Buddy?>(null) }
    var adding by remember { mutableStateOf<String?>(null) }
    var scanning by remember { mutableStateOf(false) }
    var sheet by remember { mutableStateOf<String?>(null) }   // null | "open" | "join" | "info"
    var joinPrefill by remember { mutableStateOf<String?>(null) }
    var relay by remember { mutableStateOf(DEFAULT_RELAY) }
    var demo by remember { mutableStateOf(false) }
    var openProfile by remember { mutableStateOf<String?>(null) }   // address of an open profile
    var openPost by remember { mutableStateOf<Post?>(null) }   // open bulletin post
    var composing by remember { mutableStateOf<PostKind?>(null) }   // open compose sheet
    var editingPost by remember { mutableStateOf<Post?>(null) }
    val scope = rememberCoroutineScope()
    val bulletin = client.bulletin
    val activity = LocalContext.current as? ComponentActivity
    // A billing result is redeemed only when it reports ok. The redeem runs in this composition's
    // scope, so it is cancelled if QrmApp leaves composition.
    val billing = remember { Billing { r -> if (r.ok) scope.launch { client.bulletin.redeem(client, r.receipt) } } }
    LaunchedEffect(activity) { activity?.let { billing.start(it) } }
    // Keyed on the phase, so this reruns on every phase change. Joining is excluded so a join in
    // progress is not ended before the client reports being in the room.
    LaunchedEffect(client.rooms.phase) {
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
        if (!client.isRunning()) client.start(relay, store.buddies.map { it.address })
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
            // The tabs and detail screens show unless the room is in Full presentation and not
            // joining. While joining they always show, even in Full presentation.
            session.presentation != RoomPresentation.Full && client.rooms.phase != RoomPhase.Joining -> {
                // Detail screens cover the tabs.
                val detailProfile = openProfile
                // Precedence: open post, then profile, then chat, then the tabs. Opening a profile
                // from a post leaves the post on top until it is closed.
                when {
                    openPost != null -> {
                        // `!!` because a delegated var cannot be smart-cast after the null check.
                        val post = openPost!!
                        // When the author has no known profile, your own profile is shown in its
                        // place.
                        PostDetailScreen(
                            post = post,
                            board = bulletin,
                            selfAddress = client.address,
                            selfName = store.myName,
                            author = bulletin.profiles[post.author] ?: bulletin.myProfile,
                            canMessage = post.author == client.address || client.presence[post.author] == true,
                            onBack = { openPost = null },
                            onMessage = { editingPost = it; composing = it.kind }
                        )
                    }
                    detailProfile != null -> {
                        // Message works for online people; edit only on your own
                        // card while hosting.
                        ProfileScreen(
                    address = detailProfile,
                    board = bulletin,
                    selfAddress = client.address,
                    canMessage = detailProfile == client.address || client.presence[detailProfile] == true,
                    canEdit = detailProfile == client.address && client.rooms.isHost,
                    onBack = { openProfile = null },
                    onPost = { openPost = it },
                    onShowOnMap = { openProfile = null; tab = Tab.Map }
                        )
                    }
                    open != null -> {
                        val buddy = open!!
                        ChatScreen(client, store, buddy, onBack = { open = null }, onOpenProfile = { openProfile = it })
                    }
                    else -> {
                        Box(modifier = Modifier.fillMaxSize()) {
                            // 120.dp is used only until BottomBar reports its real height. Content
                            // gets that height plus 12.dp, e.g. 120 + 12 = 132.dp.
                            var bottomBarHeight by remember { mutableStateOf(120.dp) }
                            CompositionLocalProvider(LocalBottomBarInset provides bottomBarHeight + 12.dp) {
                                QrmAppContent(
                                    client, store, session, bulletin, billing, appContext,
                                                   this@Box, tab, sheet, joinPrefill, editingPost, composing, openPost, open,
                                                   adding, scanning, relay, demo
                                )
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
        AddBuddyDialog(code, onDismiss = { adding = null }, onSaved = { a ->
            store.add(a); client.accept(a); adding = null
        })
    }

    // Any sheet value other than these three shows no sheet.
    when (sheet) {
        "open" -> OpenRoomSheet(
            client,
            session,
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
        "info" -> InfoSheet(onClose = { sheet = null })
    }
    // Closing also clears editingPost, so the next compose starts from an empty post.
    composing?.let { kind ->
        ComposeSheet(bulletin, kind, client.fix, store.buddies,
            client.rooms.favourites, editingPost,
            onClose = { composing = null; editingPost = null })
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ChatScreen(client: QrmClient, store: BuddyStore, buddy: Buddy, onBack: () -> Unit, onOpenProfile: (String) -> Unit) {
    var draft by remember { mutableStateOf("") }
    val online = client.online(buddy.address)
    val ctx = LocalContext.current
    // Mark the chat open while it is on screen.
    DisposableEffect(buddy.address) {
        // One shared flag for all chats. Keyed on the address, so switching buddies disposes first
        // (false) and then sets it true again.
        ChatPauses.chatOpen = true
        onDispose { ChatPauses.chatOpen = false }
    }
    val listState = rememberLazyListState()
    // Runs when the message count changes. The isNotEmpty check avoids scrolling to index -1.
    LaunchedEffect(buddy.messages.size) {
        if (buddy.messages.isNotEmpty()) listState.animateScrollToItem(buddy.messages.size - 1)
    }
    val q = client.fix

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // Header
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BackButton(onBack)
            Column(
                modifier = Modifier.weight(1f).clickable { onOpenProfile(buddy.address) },
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                QType(buddy.name ?: buddy.id, size = 15.sp, weight = FontWeight.SemiBold)
                QType(
                    buildSearchAnnotatedString(buddy.peerId, client.address, true, Color.White),
                    size = 10.sp,
                    color = Ink.copy(alpha = 0.4f)
                )
                // Online dot and the current fix on one row.
                if (online || q != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (online) {
                            Box(Modifier.size(6.dp).background(Color(0xFF7FD18B), CircleShape))
                            QType("  online", size = 10.sp, color = Ink.copy(alpha = 0.42f))
                        }
                        if (q != null) {
                            // The separator appears only when the online dot is on the same row.
                            QType((if (online) "  ·  " else "") +
                                FixFormat.mine(q.lat, q.lon, q.alt, q.fixedAtMillis),
                                size = 10.sp, color = Ink.copy(alpha = 0.42f))
                        }
                    }
                }
                // Typing shows only until its deadline passes.
                val typing = online && client.typingUntil(buddy.address) > System.currentTimeMillis()
                if (typing) QType("typing…", size = 11.sp, color = Ink.copy(alpha = 0.5f))
            }
            // Open a room with this contact.
            QrmButton(text = "Open room", onClick = {
                client.openRoom(if (online) listOf(buddy.address) else emptyList(), source = "with:${buddy.address}")
            })
        }
        RuleHair()

        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(buddy.messages) { m ->
                if (m.requestBook) {
                    AddRequestCard(
                        alreadyAdded = m.requestBookId?.let { store.buddies.any { b -> b.id == it || b.address == it } } == true,
                        onAdd = { m.requestBookId?.let { store.add(it) } },
                        onShare = {
                            val text = client.requestLink(buddy.address, store) ?: return@AddRequestCard
                            ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text)
                            }, "Share your QRM link"))
                        }
                    )
                } else {
                    // Bubbles for failed sends are drawn with the rst flag set.
                    ChatBubble(m.out, m.text, m.at, rst = m.delivery == SendState.RST)
                    if (m.out && m.delivery != null) {
                        val (lab, col) = when (m.delivery) {
                            SendState.SENDING -> "Sending…" to Ink.copy(alpha = 0.4f)
                            SendState.SENT -> "Sent" to Color(0xFF6FAEDC)
                            SendState.DELIVERED -> {
                                // A seenAt of 0 means not seen. Otherwise it is shown as local
                                // HH:mm, e.g. "Delivered · Seen 14:05".
                                val tail = if (m.seenAt != 0L) " · Seen ${
                                    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(m.seenAt))
                                }" else ""
                                "Delivered$tail" to Color(0xFF7FD18B)
                            }
                            SendState.RST -> "Didn’t send" to Coral
                        }
                        QType(lab, size = 9.sp, color = col,
                            modifier = Modifier.align(Alignment.End).padding(end = 4.dp))
                    }
                }
            }
            // Last heard area at the end of the list: long press opens a room
            // near it, tap dismisses it.
            buddy.ghost?.let { ghost ->
                item {
                    // Long press opens a room only when the last-heard entry has a fix. A tap
                    // dismisses the entry for this buddy.
                    QType("📍 ${ghost.area} · ${FixFormat.relative(ghost.at)}",
                        size = 10.sp, color = Ink.copy(alpha = 0.3f),
                        modifier = Modifier.combinedClickable(
                            onLongClick = {
                                if (ghost.fix != null) client.openRoom(listOf(buddy.address),
                                    from = Pair(ghost.fix.lat, ghost.fix.lon),
                                    source = "ghost-near:${buddy.address}")
                            },
                            onClick = { ghostDismiss(buddy.address) }
                        ))
                }
            }
        }

        // Message composer
        Row(
            modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 10.dp, bottom = 28.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Box(Modifier.weight(1f).liquidGlass(Shape, 1f).padding(horizontal = 20.dp, vertical = 16.dp)) {
                BasicTextField(
                    value = draft,
                    onValueChange = {
                        draft = it
                        if (it.isNotEmpty()) client.typing(buddy.address)
                    },
                    textStyle = TextStyle(
                        color = Ink,
                        fontFamily = InterTight,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 16.sp
                    ),
                    cursorBrush = SolidColor(AccentA),
                    decorationBox = { inner ->
                        if (draft.isEmpty()) {
                            QType("Say it plain…", size = 15.sp, color = Ink.copy(alpha = 0.32f))
                        }
                        inner()
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Blank drafts are never sent. The draft is sent as typed, without trimming, and
            // cleared after the send call.
            QrmButton(text = "Send", primary = true, onClick = {
                if (draft.isNotBlank()) {
                    client.send(buddy.address, draft)
                    draft = ""
                }
            })
        }
    }
}

@Composable
fun AddBuddyDialog(prefill: String, onDismiss: () -> Unit, onSaved: (String) -> Unit) {
    var addr by remember { mutableStateOf(prefill) }
    var id by remember { mutableStateOf("") }
    var nick by remember { mutableStateOf("") }
    // Add stays disabled until the trimmed multiaddr starts with "/".
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSaved(addr.trim()) }, enabled = addr.trim().startsWith("/")) {
                Text("Add", color = AccentA, fontFamily = InterTight, fontSize = 12.sp)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { QType("ADD A BUDDY", size = 12.sp, weight = FontWeight.Bold, letterSpacing = 2.sp) },
        text = { Column {
            QType("The ten-digit peer id, the nickname, then the full multiaddr.", size = 11.sp,
                color = Ink.copy(alpha = 0.5f))
            Spacer(Modifier.height(10.dp))
            // Keeps digits only, at most ten, e.g. "12-34ab5" becomes "12345".
            OutlinedTextField(id, { id = it.filter(Char::isDigit).take(10) },
                singleLine = true, label = { Text("Peer id") }, modifier = Modifier.fillMaxWidth())
            // Nicknames are cut to 32 characters.
            OutlinedTextField(nick, { nick = it.take(32) },
                singleLine = true, label = { Text("Nickname") }, modifier = Modifier.fillMaxWidth())
            // The multiaddr is trimmed on every edit, so leading or trailing spaces and newlines
            // never stay in the field.
            OutlinedTextField(addr, { addr = it.trim() }, singleLine = false, minLines = 2,
                label = { Text("Multiaddr") }, modifier = Modifier.fillMaxWidth())
        } }
    )
}

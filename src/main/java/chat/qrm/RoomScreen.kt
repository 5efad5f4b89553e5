/*
 * Draws the full room screen from the live state in client.rooms, re-reading it on each
 * recomposition, plus three pieces of local state: the message draft, the member search and
 * whether the join code is showing. The layout runs top to bottom: a header, the join code when
 * toggled, the video stage, one scrolling list of members followed by feed lines, then the bottom
 * controls. RoomLineView draws one feed line, and MemberChip draws one member with the host's mic
 * and camera switches.
 */
package chat.qrm

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/** The room in full: who is on stage, who is here, the chat, and the controls. */
@Composable
fun RoomScreen(
    client: QrmClient,
    store: BuddyStore,
    session: RoomSession,
    onCollapse: () -> Unit,
    onOpenProfile: (String) -> Unit,
) {
    val rooms = client.rooms
    val info = rooms.info
    // With no room info yet, host is the empty string, so the caption below cannot be clicked.
    val host = info?.host.orEmpty()
    val context = LocalContext.current
    // remember keeps these values across recompositions but not across a configuration change.
    var draft by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    var showCode by remember { mutableStateOf(false) }
    // A grant to speak asks for the microphone the first time it is needed.
    LaunchedEffect(rooms.inRoom && rooms.audioGranted) {
        // The effect also reruns when its key turns false, so the condition is checked again here.
        // The permission check avoids prompting when the mic is already granted, and session.ask
        // calls micAllowed whatever the user answers.
        if (rooms.inRoom && rooms.audioGranted &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) session.ask(context, Manifest.permission.RECORD_AUDIO) { rooms.micAllowed() }
    }
    // imePadding lifts the whole column, so the bottom input row stays above the keyboard.
    Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RoundIconButton(Icons.Filled.KeyboardArrowDown, "Collapse", onCollapse)
            Spacer(Modifier.width(12.dp))
            // The title column takes whatever width the buttons on either side leave.
            Column(Modifier.weight(1f)) {
                Text(
                    info?.title.orEmpty().ifEmpty { Copy.ROOM_UNTITLED },
                    color = tokens.text,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                )
                Caption(
                    when {
                        rooms.isHost -> Copy.ROOM_YOU_HOSTING
                        info == null -> Copy.ROOM_FINDING_HOST
                        else -> "${Copy.ROOM_LIVE} · ${Brand.mask(host)}"
                    },
                    Modifier.clickable(enabled = host.isNotEmpty()) { onOpenProfile(host) },
                    maxLines = 1,
                )
            }
            if (info != null) RoundIconButton(Icons.Filled.QrCode2, "Room code", { showCode = !showCode })
            Spacer(Modifier.width(8.dp))
            PillButton(Copy.ROOM_LEAVE, { session.leave() }, destructive = true)
        }
        // info is tested again because showCode can stay true after info goes back to null.
        if (showCode && info != null) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                QrCode(info.joinLine, Modifier.size(180.dp))
                Caption(info.joinLine)
            }
        }
        // The stage is capped at 320dp high so the list below always keeps some room.
        RoomVideoStage(session, rooms.roster, host, Modifier.fillMaxWidth().heightIn(max = 320.dp).padding(horizontal = 16.dp))
        // With "only content from my buddies" on, chat and gifts from anyone else are not shown.
        val lines = rooms.lines.filter { line ->
            val from = (line as? RoomLine.Chat)?.from ?: (line as? RoomLine.Gift)?.from
            // Lines with no sender, such as notices, are always kept; chat and gift lines pass
            // only if the store allows content from that sender.
            from == null || store.showsContentFrom(from, client.address)
        }
        val shown = rooms.roster.filter {
            // A blank search shows everyone. Otherwise the trimmed text is matched
            // case-insensitively against nick or address, so " ann " matches the nick "Anna".
            search.isBlank() || it.nick.contains(search.trim(), true) || it.address.contains(search.trim(), true)
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item { Label(Copy.ROOM_HERE) }
            item { GlassInput(search, { search = it }, Copy.ROOM_HERE_SEARCH, Modifier.fillMaxWidth()) }
            // The no-match caption appears only for a non-blank search; an empty room with no
            // search shows just the label and the field.
            if (shown.isEmpty() && search.isNotBlank()) item { Caption(Copy.ROOM_HERE_NO_MATCH) }
            // The "member-" and "line-" prefixes keep keys unique within this one list, even if an
            // address and a line id have the same text.
            items(shown.size, key = { "member-" + shown[it].address }) { MemberItemContent(shown, rooms)(this, it) }
            items(lines.size, key = { "line-" + lines[it].id }) { LineItemContent(lines, client)(this, it) }
        }
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The hand button is offered only to members who are in the room and are not hosting.
            if (rooms.inRoom && !rooms.isHost) {
                RoundIconButton(
                    Icons.Filled.PanTool, if (rooms.handUp) "Lower hand" else "Raise hand",
                    { rooms.hand(!rooms.handUp) }, size = 48.dp, active = rooms.handUp,
                )
                Spacer(Modifier.width(8.dp))
            }
            // Gifts are tips, offered only in builds with tips enabled.
            if (TIPS_ENABLED && rooms.inRoom) {
                // Each button sends a single gift of that kind.
                for (kind in listOf("rose", "heart", "up")) {
                    PillButton(Copy.reactionLabel(kind), { rooms.gift(kind, 1) })
                    Spacer(Modifier.width(8.dp))
                }
            }
            // The draft text is kept while the user is out of the room, but the field is disabled.
            GlassInput(draft, { draft = it }, "Message", Modifier.weight(1f), enabled = rooms.inRoom)
            Spacer(Modifier.width(8.dp))
            // The draft is cleared only when chat reports success, so a failed send keeps the text
            // for another try.
            RoundIconButton(
                Icons.Filled.ArrowUpward, "Send", { if (rooms.chat(draft)) draft = "" },
                enabled = rooms.inRoom && draft.isNotBlank(), size = 48.dp, primary = true,
            )
        }
    }
}

/** One line of the room's feed; [own] lines sit on the right. */
@Composable
fun RoomLineView(line: RoomLine, own: Boolean) {
    when (line) {
        is RoomLine.Notice -> Caption(line.text, Modifier.fillMaxWidth().padding(vertical = 6.dp))
        is RoomLine.Chat -> Box(
            Modifier.fillMaxWidth(),
            contentAlignment = if (own) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            ChatBubble(mine = own, tail = true) {
                Column {
                    // The sender's name is shown only on other people's lines; an empty nick is
                    // shown as the host's nick.
                    if (!own) Text(
                        line.nick.ifEmpty { Copy.ROOM_HOST_NICK },
                        color = tokens.accent,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(line.text, color = tokens.text, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
        is RoomLine.Gift -> Text(
            "${line.nick.ifEmpty { Copy.ROOM_HOST_NICK }} · ${Copy.reactionLabel(line.kind)} × ${line.amount}",
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            color = tokens.gift,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** A member who is here; the [host] can give or take the mic and the camera. */
@Composable
fun MemberChip(member: RoomMember, host: Boolean, onToggle: () -> Unit, onVideo: () -> Unit) {
    Glass(Modifier.fillMaxWidth(), padding = 12.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot lights while this member is speaking.
            PresenceDot(member.speaking, size = 8.dp)
            Spacer(Modifier.width(10.dp))
            // A member with no nick is shown by their masked address.
            Text(
                member.nick.ifEmpty { Brand.mask(member.address) },
                Modifier.weight(1f),
                color = tokens.text,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
            )
            if (member.hand) Caption(Copy.ROOM_HAND_RAISED)
        }
        if (host) {
            // Each switch shows the member's current grant but passes no new value on, so the
            // callback alone decides what changes.
            SettingRow(Copy.ROOM_GRANT_MIC) { Switch(member.granted, { onToggle() }) }
            SettingRow(Copy.ROOM_GRANT_CAMERA) { Switch(member.video, { onVideo() }) }
        }
    }
}

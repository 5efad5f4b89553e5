/*
 * Builds one buddy's chat screen from shared client and store state. Messages, presence and the
 * last incoming tap are read from the client, keyed by the buddy's address. Local remembered state
 * holds the draft, profile visibility, the message area's size and the pulse target. Taps on the
 * message area and taps arriving from the buddy both drive the same pulseLast helper through
 * shared pulse state, so one bubble animation serves both directions. The input bar sends the
 * trimmed draft and clears it, and the profile sheet can hand the address onward or leave the
 * screen.
 */
package chat.qrm

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/** One buddy's chat: header, message thread, mention picker, input bar and the buddy profile sheet. */
@Composable
internal fun ChatScreen(
    client: QrmClient,
    store: BuddyStore,
    buddy: Buddy,
    onBack: () -> Unit,
    onMessage: (String) -> Unit,
) {
    val palette = tokens
    // The draft is shared by the mention picker and the input field, so an edit made through
    // either one shows up in both.
    val draft = remember { mutableStateOf("") }
    val showProfile = remember { mutableStateOf(false) }
    val messages = client.messages(buddy.address)
    // Comparing with true makes a missing presence entry (null) count as offline.
    val online = client.presence[buddy.address] == true
    val listState = rememberLazyListState()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts at zero until onSizeChanged reports the real size. The state holder itself is passed
    // to tapChatArea, so a gesture reads the latest size rather than one captured earlier.
    val areaSize = remember { mutableStateOf(IntSize.Zero) }
    // pulsedId names the bubble to pulse and pulseScale animates it from a resting scale of 1f.
    // Both are shared by pulseLast, tapChatArea and ThreadItemContent.
    val pulsedId = remember { mutableStateOf<String?>(null) }
    val pulseScale = remember { Animatable(1f) }
    // Reading lastTap here makes it the effect key below, so the effect restarts only when a tap
    // value unequal to the previous one arrives.
    val lastTap = client.lastTap
    // When this buddy's tap arrives, buzz and pulse the thread.
    LaunchedEffect(lastTap) {
        // The effect reads client.lastTap again instead of using the key, and a null tap stops it
        // early.
        val t = client.lastTap ?: return@LaunchedEffect
        if (t.from != buddy.address) return@LaunchedEffect
        Haptics.tap(context, t.force)
        pulseLast(messages, scope, pulsedId, pulseScale, Direction.Incoming, t.force)
    }
    // Keyed on the address, so watch runs once per buddy and runs again if this screen is shown
    // for a different buddy.
    LaunchedEffect(buddy.address) { client.watch(buddy.address) }

    LaunchedEffect(messages.size) {
        // The thread holds markers as well as messages, so its last index is the newest bubble.
        // The guard matters because lastIndex is -1 for an empty list.
        if (messages.isNotEmpty()) listState.animateScrollToItem(ChatThread.items(messages).lastIndex)
    }

    Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            RoundIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack)
            Spacer(Modifier.width(12.dp))
            // The header (lamp + name/status) is tappable to open the buddy profile.
            Row(Modifier.weight(1f).clickable { showProfile.value = true }, verticalAlignment = Alignment.CenterVertically) {
                PresenceDot(online, size = 10.dp)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(PersonName.text(buddy.address), style = MaterialTheme.typography.titleLarge, color = palette.text)
                    Caption(if (online) "Online" else "Buddy offline")
                }
            }
        }
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .onSizeChanged { areaSize.value = it }
                .pointerInput(messages) {
                    // Handles one gesture at a time, and restarts with the current messages so a
                    // tap pulses the newest bubble.
                    awaitEachGesture {
                        tapChatArea(focusManager, keyboard, client, buddy, context, areaSize, messages, scope, pulsedId, pulseScale)
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // An empty thread shows a centred placeholder instead of the list, which matches the
            // scroll effect skipping empty lists.
            if (messages.isEmpty()) {
                EmptyThread(online, Modifier.align(Alignment.Center))
            } else {
                // Each item gets a stable key from the thread, so adding a marker or a message
                // does not shift the identity of existing rows.
                val thread = ChatThread.items(messages)
                LazyColumn(
                    state = listState, modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.Bottom,
                ) {
                    items(thread.size, key = { thread[it].key }) { i ->
                        ThreadItemContent(thread, buddy, client, pulseScale, pulsedId)(this, i)
                    }
                }
            }
        }
        Column(
            Modifier.fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
        ) {
            MentionPicker(
                draft = draft.value,
                onDraft = { draft.value = it },
                client = client, buddies = store.buddies,
                modifier = Modifier.padding(bottom = 8.dp))
            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.Bottom) {
                // Both the placeholder and enabled follow presence, so the field cannot be typed
                // into while the buddy is offline.
                GlassInput(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    placeholder = if (online) "Message" else "Buddy offline",
                    modifier = Modifier.weight(1f),
                    enabled = online,
                    false,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                )
                Spacer(Modifier.width(8.dp))
                // Sending needs a running client, an online buddy and a non-blank draft. For
                // example, a draft of "  " leaves the button disabled, while " hi " sends "hi" and
                // then resets the draft to empty.
                RoundIconButton(Icons.Filled.ArrowUpward, "Send",
                    enabled = client.isRunning && online && draft.value.isNotBlank(), size = 48.dp, primary = client.isRunning && online && draft.value.isNotBlank(),
                    onClick = { client.send(buddy.address, draft.value.trim()); draft.value = "" })
            }
        }
    }

    // Drawn after the main column. Every callback first hides the sheet: onProfile then passes the
    // address to onMessage, and onRemoved then leaves through onBack.
    if (showProfile.value) {
        BuddyProfileSheet(
            buddy = buddy, online = online, store = store, client = client,
            onDismiss = { showProfile.value = false },
            onProfile = { showProfile.value = false; onMessage(buddy.address) },
            onRemoved = { showProfile.value = false; onBack() },
        )
    }
}

/*
 * Builds the Me tab from editable states seeded from my published profile, lays them out as a list
 * of cards, and overlays dialogs and sheets when their flags are set. Edits stay in these states
 * until save publishes them through the bulletin bridge and stores my name locally. The same state
 * objects go to several cards and to save, so a change made in one card shows everywhere that
 * reads it. ReserveSheet checks whether a name is available and starts its purchase through
 * billing.
 */
package chat.qrm

import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Me tab: my live card, my profile (name, flag, tribes, map, mentions, audience), my wall,
 * proof of life, name reservation, the toggles and the relay. Profile edits are held here until
 * Save; the switches that save at once hand the same states to [save].
 */
@Composable
fun MeScreen(
    client: QrmClient,
    store: BuddyStore,
    bulletin: BulletinBridge,
    billing: Billing,
    relay: String,
    onRelayChange: (String) -> Unit,
    onOnlineChange: (Boolean) -> Unit,
    onAcceptChange: (Boolean) -> Unit,
    demo: Boolean,
    onDemoChange: (Boolean) -> Unit,
    onInfo: () -> Unit,
    onOpenRoom: (Boolean, Boolean) -> Unit,
    onAddBuddy: () -> Unit,
) {
    val context = LocalContext.current
    // The screen must be hosted in a ComponentActivity; the cast fails on any other context.
    val activity = context as ComponentActivity
    val scope = rememberCoroutineScope()
    // A compact window (under 600 dp wide) gives the card buttons the full width.
    val compact = LocalConfiguration.current.screenWidthDp < 600
    val compactButton = if (compact) Modifier.fillMaxWidth() else Modifier
    // Seeded from my published profile, and seeded again whenever a new one arrives.
    val mine = bulletin.myProfile
    // Keyed on the published profile, so when a new one arrives any unsaved edits are replaced.
    // Without a profile, the name falls back to the one kept on this phone.
    val name = remember(mine) { mutableStateOf(mine?.name ?: store.myName) }
    val country = remember(mine) { mutableStateOf(mine?.country.orEmpty()) }
    // A snapshot list, so the tribe picker's add recomposes every card that reads it.
    val tribes = remember(mine) { mine?.tribes.orEmpty().toMutableStateList() }
    val showOnMap = remember(mine) { mutableStateOf(mine?.showOnMap ?: false) }
    val precision = remember(mine) { mutableStateOf(mine?.precision ?: Precision.Off) }
    val audience = remember(mine) { mutableStateOf(mine?.audience ?: Audience.BuddiesOnly) }
    val mentionable = remember(mine) { mutableStateOf(mine?.mentionable ?: false) }
    val discoverable = remember(mine) { mutableStateOf(mine?.discoverable ?: false) }
    // These flags are not keyed on the profile, so they keep their values when a new profile
    // arrives.
    val cameraLive = remember { mutableStateOf(false) }
    val backupNote = remember { mutableStateOf<String?>(null) }
    val pickingCountry = remember { mutableStateOf(false) }
    val pickingTribe = remember { mutableStateOf(false) }
    val wallOpen = remember { mutableStateOf(false) }
    val reserving = remember { mutableStateOf(false) }
    // Read once when the screen enters composition; later changes come only through this state.
    val wake = remember { mutableStateOf(WakePush.enabled(context)) }
    // The chosen document receives the identity file's text; a cancelled pick writes nothing.
    val backup = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null) backupNote.value = runCatching {
            // error() throws inside runCatching, so a missing identity ends up as the failure note
            // instead of a crash.
            val key = client.bridge.exportIdentity() ?: error("no identity yet")
            // A null stream fails the !! and falls into the same failure note. The key text is
            // written as UTF-8 bytes.
            context.contentResolver.openOutputStream(uri)!!.use { it.write(key.toByteArray()) }
            "Your address key was saved."
        }.getOrDefault("The address key could not be saved.")
    }
    // Whether this device holds a passkey for my address, and my own badge records.
    LaunchedEffect(client.address) {
        // Runs again whenever client.address changes, and any run still going for the old address
        // is cancelled first.
        ProofOfLife.adopt(context, client.address)
        Reserved.ensure(client.address)
        ProofOfLife.ensure(client.address)
    }
    // The bottom padding comes from LocalBottomBarInset, so the last card scrolls clear of the
    // bottom bar.
    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = LocalBottomBarInset.current),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = MeScreenListContent(
            demo, onInfo, tokens, client, LocalClipboardManager.current, compactButton, compact, onOpenRoom,
            cameraLive, showOnMap, onAddBuddy, store, backup, backupNote, name, pickingCountry, country, tribes,
            pickingTribe, precision, audience, bulletin, mentionable, discoverable, wallOpen, activity, scope,
            reserving, onAcceptChange, onOnlineChange, wake, context, onDemoChange, relay, onRelayChange,
        ),
    )
    if (pickingCountry.value) {
        // A pick stores the code and closes the picker; dismissing only closes it. An empty code
        // means no flag, and save turns it into null.
        CountryPicker(country.value, { country.value = it; pickingCountry.value = false }) { pickingCountry.value = false }
    }
    if (pickingTribe.value) {
        // The picker closes before the add, and a tribe already in the list is not added twice.
        TribePickerDialog(tribes, { pickingTribe.value = false }) {
            pickingTribe.value = false
            if (it !in tribes) tribes.add(it)
        }
    }
    if (wallOpen.value) PhotoWallSheet(bulletin, store.buddies, client.rooms.favourites) { wallOpen.value = false }
    // Reserves the name as currently edited, whether or not it has been saved.
    if (reserving.value) ReserveSheet(billing, activity, name.value, client.address) { reserving.value = false }
}

/** The Me list, one item a card, over the states [MeScreen] holds (handed on by [MeScreenListContent]). */
fun meScreenList(
    demo: Boolean,
    onInfo: () -> Unit,
    tokens: Tokens,
    client: QrmClient,
    clipboard: ClipboardManager,
    compactButton: Modifier,
    compact: Boolean,
    onGoLive: (Boolean, Boolean) -> Unit,
    cameraLive: MutableState<Boolean>,
    showOnMap: MutableState<Boolean>,
    onAddBuddy: () -> Unit,
    store: BuddyStore,
    backup: ManagedActivityResultLauncher<String, Uri?>,
    backupNote: MutableState<String?>,
    name: MutableState<String>,
    pickingCountry: MutableState<Boolean>,
    country: MutableState<String>,
    tribes: SnapshotStateList<String>,
    pickingTribe: MutableState<Boolean>,
    precision: MutableState<Precision>,
    audience: MutableState<Audience>,
    bulletin: BulletinBridge,
    mentionable: MutableState<Boolean>,
    discoverable: MutableState<Boolean>,
    wallOpen: MutableState<Boolean>,
    activity: ComponentActivity,
    scope: CoroutineScope,
    reserving: MutableState<Boolean>,
    onAcceptChange: (Boolean) -> Unit,
    onOnlineChange: (Boolean) -> Unit,
    wake: MutableState<Boolean>,
    context: Context,
    onDemoChange: (Boolean) -> Unit,
    relay: String,
    onRelayChange: (String) -> Unit,
    list: LazyListScope,
) = with(list) {
    // One item per card, in this order. The same MutableStates go to several items; showOnMap, for
    // instance, goes to both the live card and the map settings.
    item { with(MeScreenLiveItem(tokens, client, clipboard, compactButton, compact, demo, onGoLive, cameraLive, showOnMap)) { Content() } }
    item { with(MeScreenBuddyItem(onAddBuddy, compactButton, store, client)) { Content() } }
    item { with(MeScreenBackupItem(backup, compactButton, backupNote)) { Content() } }
    item { MeScreenDisplayNameItem(name, tokens, pickingCountry, country)(this) }
    item { MeScreenTribesItem(client, tribes, compactButton, pickingTribe)(this) }
    item { MapSettingsItem(bulletin, showOnMap, client, precision, name, tribes, country, audience, mentionable, discoverable, store)(this) }
    item { SettingsGlassItem(mentionable, bulletin, name, tribes, showOnMap, precision, country, client, audience, discoverable, store)(this) }
    item { AudienceGlassItem(store, client, audience)(this) }
    item {
        // Disabled until the client is running. Tapping it publishes everything held in the
        // states.
        PillButton(
            Copy.ME_SAVE,
            { save(bulletin, tribes, client, store, name, showOnMap, precision, country, audience, mentionable, discoverable) },
            modifier = compactButton,
            primary = true,
            enabled = client.isRunning,
        )
    }
    item {
        Glass(Modifier.fillMaxWidth(), onClick = { wallOpen.value = true }) {
            Label(Copy.WALL_TITLE)
            Caption(Copy.wallCount(bulletin.myWall.size, Wall.MAX))
            Spacer(Modifier.height(8.dp))
            PhotoWallStrip(bulletin.myWall, bulletin, client.address)
        }
    }
    item {
        val me = client.address
        // Lapsed means registered but not currently counted as likely human. For example,
        // registered=true and human=false gives the lapsed text and makes the card tappable to
        // prove again. When the record is not lapsed, onClick is null and the card ignores taps.
        val human = ProofOfLife.isLikelyHuman(me)
        // A registered device whose record has lapsed renews with a tap on the card.
        val lapsed = ProofOfLife.registered && !human
        Glass(Modifier.fillMaxWidth(), onClick = if (lapsed) ({ scope.launch { ProofOfLife.prove(activity, me) } }) else null) {
            SettingRow(Copy.LIFE_ROW_TITLE, if (human) Copy.LIFE_ROW_ON else if (lapsed) Copy.LIFE_ROW_LAPSED else Copy.LIFE_ROW_OFF) {
                // A registered device offers removal. Otherwise setup needs a non-empty address
                // and is disabled while ProofOfLife is busy.
                if (ProofOfLife.registered) PillButton(Copy.LIFE_REMOVE, { ProofOfLife.forget(activity, me) })
                else PillButton(Copy.LIFE_SET_UP, { scope.launch { setUpProofOfLife(activity, client) } }, enabled = me.isNotEmpty() && !ProofOfLife.busy)
            }
            // The badge only appears while the record counts as likely human.
            if (human) EarnedBadgeArrival(Tribe.LikelyHuman, ProofOfLife.passes)
            ProofOfLife.problem?.let { Caption(it) }
        }
    }
    item {
        Glass(Modifier.fillMaxWidth()) {
            // A null record means no name is reserved for my address yet, so the caption and
            // button below offer a reservation.
            val reserved = Reserved.record(client.address)
            Label(Copy.RESERVE_TITLE)
            Spacer(Modifier.height(6.dp))
            Caption(reserved?.let { Copy.reservedAs(it.name) } ?: Copy.RESERVE_CAPTION)
            if (reserved == null) {
                Spacer(Modifier.height(12.dp))
                // Needs a non-blank name and an address. The tap only opens the reserve sheet;
                // buying happens there.
                PillButton(
                    Copy.reserveTitle(name.value),
                    { reserving.value = true },
                    modifier = compactButton,
                    enabled = name.value.isNotBlank() && client.address.isNotEmpty(),
                )
            }
        }
    }
    item { MeScreenToggles(client, onAcceptChange, store, onOnlineChange, demo, onDemoChange, wake, context)(this) }
    item { MeScreenAdvanced(onInfo, relay, onRelayChange, client, demo, store)(this) }
}

/**
 * Publishes my whole profile from the Me screen's states, with my map fix when I show on the map,
 * claims my tribes, and keeps my name on this phone.
 */
internal fun save(
    bulletin: BulletinBridge,
    tribes: List<String>,
    client: QrmClient,
    store: BuddyStore,
    name: MutableState<String>,
    showOnMap: MutableState<Boolean>,
    precision: MutableState<Precision>,
    country: MutableState<String>,
    audience: MutableState<Audience>,
    mentionable: MutableState<Boolean>,
    discoverable: MutableState<Boolean>,
) {
    // My name is stored on this phone first, then the tribes are claimed, then the profile is
    // published.
    store.myName(name.value)
    bulletin.setClaims(tribes)
    // tribes.toList() takes a copy, so later edits to the state list do not change this spec. An
    // empty country becomes null. The position is sent only when showOnMap is on, and even then
    // only if client.fix is non-null.
    bulletin.setProfile(
        ProfileSpec(
            name = name.value,
            tribes = tribes.toList(),
            showOnMap = showOnMap.value,
            precision = precision.value,
            country = country.value.ifEmpty { null },
            at = client.fix?.takeIf { showOnMap.value },
            audience = audience.value,
            index = Index.nodes,
            mentionable = mentionable.value,
            discoverable = discoverable.value,
        ),
    )
}

/** Reserve [name]: its availability, the price, and the purchase through [billing]. */
@Composable
private fun ReserveSheet(billing: Billing, activity: ComponentActivity, name: String, address: String, onDismiss: () -> Unit) {
    // The container is transparent because the column below paints the sheet's ground itself with
    // sheetGround.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.Transparent, shape = CardShape) {
        // Held in the sheet's own composition, so the answer invalidates the content that reads it.
        var available by remember { mutableStateOf<Pair<Boolean, String?>?>(null) }
        // Runs again for each new name. It clears any earlier billing problem and then asks
        // whether the name is available.
        LaunchedEffect(name) {
            billing.problem = null
            // Until the answer arrives, available stays null and the reserve button stays
            // disabled.
            available = Reserved.availability(name)
        }
        Column(Modifier.sheetGround().padding(horizontal = 24.dp).padding(bottom = 40.dp)) {
            Text(Copy.reserveTitle(name), color = tokens.text, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Caption(Copy.RESERVE_BODY)
            // The price line only appears when billing has a price to show.
            billing.price(Billing.DISPLAY_NAME)?.let { Caption(it) }
            // A taken name shows its reason. If the reason is null, as in (false, null), it shows
            // the fixed fallback text.
            available?.let { (free, reason) -> if (!free) Caption(reason ?: "This name is not available.") }
            billing.problem?.let { Caption(it) }
            Spacer(Modifier.height(16.dp))
            // Enabled only when availability came back true. The purchase is made for my address.
            PillButton(Copy.RESERVE_TITLE, { billing.buy(activity, Billing.DISPLAY_NAME, address) }, primary = true, enabled = available?.first == true)
            Spacer(Modifier.height(12.dp))
            Caption(Copy.RESERVED_DISCLAIMER)
        }
    }
}

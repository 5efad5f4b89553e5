package chat.qrm

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

/**
 * The whole phone-side brain, as one object the screens watch. Wraps [QRMBridge]
 * (or the demo), keeps presence and delivery as plain state, and fires the sound +
 * notification when it should.
 */
class QrmClient(context: Context) {
    companion object {
        @Volatile var instance: QrmClient? = null
            private set

        fun shared(context: Context): QrmClient =
            instance ?: synchronized(this) {
                instance ?: QrmClient(context).also { instance = it }
            }
    }

    /**
     * Keep only the application context, because this singleton outlives any Activity passed to
     * `shared`.
     */
    private val app = context.applicationContext
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Main means every state write
     * below happens on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val bridge = QRMBridge(app)

    /** Wired to this client's address once it starts. */
    val rooms = RoomBridge(app, bridge)
    val bulletin = BulletinBridge(app, bridge)

    var link by mutableStateOf(LinkState.Offline)
        private set
    var address by mutableStateOf("")
        private set
    var problem by mutableStateOf<String?>(null)
    var isDemo by mutableStateOf(false)
        private set

    /** Address → display name, for alerts. */
    var nameForAddress: (String) -> String = { it }

    fun requestLocation() {
        scope.launch {
            val where = Location.current(app) ?: return@launch
            fix = doubleArrayOf(where.first, where.second)
            cell = Geohash.encode(where.first, where.second, 5)
        }
    }

    /** The last location fix and its geohash cell. */
    var fix by mutableStateOf<DoubleArray?>(null)
        private set
    var cell by mutableStateOf<String?>(null)
    fun clearLocation() {
        fix = null
        cell = null
    }

    val presence: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    val conversations: SnapshotStateMap<String, List<Message>> = mutableStateMapOf()
    val requests: SnapshotStateMap<String, List<Message>> = mutableStateMapOf()

    private val watching = mutableSetOf<String>()
    var acceptUnknown by mutableStateOf(false)
        private set

    /** Let strangers' requests through, or drop the ones already held. */
    fun acceptRequests(on: Boolean) {
        acceptUnknown = on
        bridge.acceptUnknown(on)
        // Turning requests off also discards the ones already held.
        if (!on) requests.clear()
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    val isRunning: Boolean get() = bridge.running || isDemo

    /** Bring the engine up and start watching the given addresses. */
    fun start(relay: String, watch: List<String>) {
        if (isRunning) return
        val address = relay.trim()
        // A blank or all-whitespace relay sets `problem` without touching the engine or `link`.
        if (address.isEmpty()) { problem = "Add a relay address first."; return }
        link = LinkState.Connecting
        if (!bridge.start(address)) {
            link = LinkState.Offline
            problem = "That relay address could not be used. It must look like /ip4/…/udp/4387/quic-v1/p2p/12D3Koo…"
            return
        }
        // A null engine address is stored as "", the same value `stop` leaves.
        this.address = bridge.address ?: ""
        rooms.myAddress = this.address
        bulletin.myAddress = this.address
        rooms.attach(bulletin)
        bulletin.refreshMine()
        bulletin.refreshWall()
        // Push the saved preference to the freshly started engine, since `acceptRequests` may have
        // run while it was down.
        bridge.acceptUnknown(acceptUnknown)
        watch.forEach { this.watch(it) }

        scope.launch {
            // Polls every 200 ms. The loop ends on its own once the engine stops, so `stop` need
            // not cancel it.
            while (isActive && bridge.running) {
                for (event in bridge.drain()) apply(event)
                delay(200)
            }
        }
    }

    /** Run the UI against simulated buddies, with no engine and no relay. */
    fun startDemo() {
        // Tear down any real engine first so demo state never mixes with live events.
        stop()
        isDemo = true
        address = Demo.ADDRESS
        link = LinkState.Online
        presence[Demo.buddy.address] = true
        conversations[Demo.buddy.address] = Demo.thread()
    }

    fun stop() {
        // Leave any room before the engine stops.
        if (rooms.inRoom) rooms.leave()
        bridge.stop()
        isDemo = false
        watching.clear()
        presence.clear()
        conversations.clear()
        requests.clear()
        link = LinkState.Offline
        address = ""
    }

    /** Ask the engine to watch a buddy, once. */
    fun watch(buddy: String) {
        // A buddy is recorded only if the engine accepted it, so a failed watch can be retried.
        if (isDemo || buddy in watching) return
        if (bridge.watch(buddy)) watching.add(buddy)
    }

    /**
     * A stranger's request turned into an allowed contact: show what they sent and
     * watch them from now on.
     */
    fun accept(address: String) {
        val pending = requests.remove(address).orEmpty()
        val existing = messages(address)
        // Drop requests whose id is already in the conversation, so accepting twice adds nothing.
        val fresh = pending.filter { request -> existing.none { it.id == request.id } }
        conversations[address] = existing + fresh
        presence[address] = true
        watch(address)
    }

    /** Drop a stranger's requests without promoting them. */
    fun ignore(address: String) {
        requests.remove(address)
    }

    /** Stop listening to a device we no longer want from. */
    fun forget(buddy: String) {
        // Held requests from this address are left in place.
        if (!isDemo) bridge.forget(buddy)
        watching.remove(buddy)
        presence.remove(buddy)
        conversations.remove(buddy)
    }

    // ── Vibrate ────────────────────────────────────────────────────────────────

    /** Send a vibrate to one buddy. */
    fun tap(buddy: String, x: Float, y: Float, force: Float) {
        if (isDemo) return
        bridge.tap(buddy, x, y, force)
    }

    /** Turn wake pushes on or off. */
    fun setWakePush(on: Boolean) {
        bridge.wakeEnable(on)
    }

    fun wakeSlots(): List<String> = WakePush.slotsJson(bridge.wakeSlots())

    fun signWakeRegistration(token: String): JSONObject? {
        val raw = bridge.wakeRegistration(token) ?: return null
        // An unparsable registration gives null, the same as no registration.
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /** The secret one recipient's push token is encrypted to. */
    fun wakeSecret(address: String): String? = bridge.wakeSecret(address)

    // ── Reading ────────────────────────────────────────────────────────────────

    fun messages(buddy: String): List<Message> = conversations[buddy] ?: emptyList()

    /** Send a message to a contact, returning false if it could not be handed to the engine. */
    fun send(buddy: String, body: String): Boolean {
        val text = body.trim()
        if (text.isEmpty()) return false
        if (isDemo) return sendDemo(buddy, text)
        // A null id means the engine refused the send, so nothing is appended.
        val messageId = bridge.send(buddy, text) ?: return false
        append(buddy, Message(messageId, Direction.Outgoing, text, DeliveryState.Sending))
        Sound.Sent.play()
        return true
    }

    private fun sendDemo(address: String, body: String): Boolean {
        val id = "demo-" + UUID.randomUUID()
        append(address, Message(id, Direction.Outgoing, body, DeliveryState.Sending))
        Sound.Sent.play()
        scope.launch {
            delay(400)
            setState(address, id, DeliveryState.Delivered)
            delay(1000)
            // If the demo ended during the wait, no reply is added.
            if (!isDemo) return@launch
            Sound.Received.play()
            append(
                address,
                Message("demo-" + UUID.randomUUID(), Direction.Incoming, Demo.reply(body), DeliveryState.Delivered)
            )
        }
        return true
    }

    // ── Event handling ─────────────────────────────────────────────────────────

    private fun apply(raw: String) {
        // Unparsable events are dropped before any layer sees them.
        val event = runCatching { JSONObject(raw) }.getOrNull() ?: return

        // The bulletin layer sees every event first.
        bulletin.apply(raw)

        when (event.optString("type")) {
            "ready" -> event.nonEmpty("address")?.let { address = it; rooms.myAddress = it; bulletin.myAddress = it }
            "reachable" -> link = LinkState.Online
            "offline" -> event.nonEmpty("address")?.let { gone ->
                if (presence[gone] == true) Sound.BuddyOut.play()
                presence[gone] = false
            }
            "online" -> event.nonEmpty("address")?.let { address ->
                if (presence[address] == false) {
                    Sound.BuddyIn.play()
                    Alerts.buddyOnline(app, nameForAddress(address))
                }
                presence[address] = true
            }
            "pending" -> setState(event.nonEmpty("to"), event.nonEmpty("id"), DeliveryState.Pending)
            "delivered" -> setState(event.nonEmpty("to"), event.nonEmpty("id"), DeliveryState.Delivered)
            "undelivered" -> setState(event.nonEmpty("to"), event.nonEmpty("id"), DeliveryState.Undelivered)
            "error" -> problem = event.nonEmpty("message")
            "knock" -> event.nonEmpty("to")?.let { WakePush.knock(it) }
            // Keep only the newest tap.
            "tap" -> event.nonEmpty("from")?.let { from ->
                tapSeq++
                lastTap = Tap(from, event.optDouble("force", 0.5).toFloat(), tapSeq)
            }
            "wake_slots" -> WakePush.slotsChanged(app)
            "message" -> {
                // A message without a sender or id is ignored.
                val address = event.nonEmpty("from") ?: return
                val messageId = event.nonEmpty("id") ?: return
                val text = event.optString("body")
                // The same message can arrive twice; keep one.
                if (messages(address).any { it.id == messageId }) return
                append(address, Message(messageId, Direction.Incoming, text, DeliveryState.Delivered))
                // Receiving a message proves the sender is online.
                presence[address] = true
                Sound.Received.play()
                Alerts.message(app, nameForAddress(address), text)
            }
            "request" -> {
                val address = event.nonEmpty("from") ?: return
                val messageId = event.nonEmpty("id") ?: return
                val open = requests[address] ?: emptyList()
                // Skip a request already held.
                if (open.any { it.id == messageId }) return
                requests[address] = open + Message(
                    messageId, Direction.Incoming, event.optString("body"), DeliveryState.Delivered
                )
                // Only the first request from an address plays a sound and raises an alert.
                if (open.isEmpty()) {
                    Sound.Received.play()
                    Alerts.message(app, "New request", event.optString("body"))
                }
            }
        }
    }

    /**
     * The latest tap from a buddy, as a counter as well as a value: two taps in a row
     * carry the same address, and the vibration has to fire again for the second one.
     */
    data class Tap(val from: String, val force: Float, val seq: Int)
    var lastTap by mutableStateOf<Tap?>(null)
        private set
    private var tapSeq = 0

    /**
     * optString returns "" for a missing key, so missing and empty both become null.
     */
    private fun JSONObject.nonEmpty(key: String): String? {
        val value = optString(key)
        return if (value.isEmpty()) null else value
    }

    private fun append(address: String, message: Message) {
        // A new list is stored rather than mutating the old one, so the state map registers the
        // change.
        conversations[address] = messages(address) + message
    }

    private fun setState(address: String?, messageId: String?, state: DeliveryState) {
        if (address == null || messageId == null) return
        // An id that matches nothing leaves the list contents unchanged, and an address with no
        // conversation (forgotten, or the client stopped) gets none.
        conversations[address] = (conversations[address] ?: return).map {
            if (it.id == messageId) it.copy(state = state) else it
        }
    }
}

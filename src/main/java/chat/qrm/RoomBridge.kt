package chat.qrm

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * This is a compile-time constant, so changing it needs a rebuild.
 */
const val TIPS_ENABLED = false

/**
 * The room this device is in, as plain state the screens watch. Requests go to the engine
 * through [QRMBridge]; what happens in the room comes back as JSON events through the room sink
 * set in [attach], and is applied on the main thread.
 */
class RoomBridge(context: Context, private val bridge: QRMBridge) {

    private val app = context.applicationContext
    private val audio = RoomAudio(app, bridge)
    private val main = Handler(Looper.getMainLooper())

    /** My own address. */
    var myAddress: String = ""

    var phase by mutableStateOf(RoomPhase.Idle)
        private set
    var problem by mutableStateOf<String?>(null)
    var info by mutableStateOf<RoomInfo?>(null)
        private set

    /** Replaced as a whole on every change, so it can serve as a remember key. */
    var roster by mutableStateOf<List<RoomMember>>(emptyList())
        private set
    var lines by mutableStateOf<List<RoomLine>>(emptyList())
        private set

    /** Rooms I have been in this run, as (room id, label), offered as audience rules. */
    var favourites by mutableStateOf<List<Pair<String, String>>>(emptyList())
        private set

    val inRoom: Boolean get() = phase == RoomPhase.Live || phase == RoomPhase.Hosting
    val isHost: Boolean get() = phase == RoomPhase.Hosting
    val audioGranted: Boolean get() = isHost || roster.any { it.address == myAddress && it.granted }
    val handUp: Boolean get() = roster.any { it.address == myAddress && it.hand }

    /** Loudness of the room audio being played, 0..1. */
    val level: Float get() = audio.level

    /** Whether the microphone direction of [audio] is running. */
    private var micOn = false

    /** Where the events of a post's room go. */
    private var posts: BulletinBridge? = null

    /** Room events arrive on an engine thread and are applied on the main thread. */
    fun attach(bulletin: BulletinBridge): Boolean {
        posts = bulletin
        return bridge.roomSink(object : QRMBridge.RoomSink {
            override fun onRoomEvent(json: String) {
                main.post { apply(json) }
            }
        })
    }

    /** Open my own room, listed in [cell] when one is given. */
    fun open(title: String, mode: String, cell: String?): Boolean {
        val index = if (cell != null) JSONArray(Index.nodes).toString() else null
        val id = bridge.roomOpen(title, mode, cell, index)
            ?: run { problem = "The room could not be opened."; return false }
        lines = emptyList()
        roster = emptyList()
        enter(RoomInfo(id, myAddress, title, mode, cell, 1))
        phase = RoomPhase.Hosting
        speak(true)
        return true
    }

    /** Ask to join [room], a room id or a join line; the answer comes as an event. */
    fun join(room: String, nick: String, mic: Boolean): Boolean {
        lines = emptyList()
        roster = emptyList()
        info = null
        micOn = mic
        phase = RoomPhase.Joining
        if (!bridge.roomJoin(room, nick, mic)) {
            phase = RoomPhase.Idle
            problem = "The room could not be joined."
            return false
        }
        return true
    }

    fun leave() {
        bridge.roomLeave()
        end()
    }

    fun chat(text: String): Boolean = text.isNotBlank() && bridge.roomChat(text.trim())

    fun gift(kind: String, amount: Int): Boolean = bridge.roomGift(kind, amount)

    fun hand(up: Boolean) {
        bridge.roomHand(up)
    }

    fun grant(address: String, on: Boolean) {
        bridge.roomGrant(address, on)
    }

    fun grantVideo(address: String, on: Boolean) {
        val h = bridge.handle().takeIf { it != 0L } ?: return
        bridge.nativeRoomGrantVideo(h, address, on)
    }

    /** Restart the audio once the microphone may be used, e.g. after its permission came. */
    fun micAllowed() {
        if (inRoom) speak(audioGranted)
    }

    private fun speak(mic: Boolean) {
        // RoomAudio ignores a second start while running, so a change of direction restarts it.
        audio.stop()
        micOn = mic
        audio.start(mic, true)
    }

    private fun enter(room: RoomInfo) {
        info = room
        if (favourites.none { it.first == room.roomId }) {
            favourites = favourites + (room.roomId to room.title.ifEmpty { Copy.audienceRuleRoom(room.roomId) })
        }
    }

    private fun end() {
        audio.stop()
        micOn = false
        phase = RoomPhase.Idle
        info = null
        roster = emptyList()
    }

    /** Applies one room event, given as JSON. */
    internal fun apply(raw: String) {
        val v = runCatching { JSONObject(raw) }.getOrNull() ?: return
        // Comments and reactions on a post arrive as events of that post's room.
        if (v.has("post_id")) { posts?.apply(raw); return }
        when (v.optString("type")) {
            "room_joined", "room_opened" -> {
                enter(RoomInfo.from(v.optJSONObject("room") ?: return))
                if (phase == RoomPhase.Joining) {
                    phase = RoomPhase.Live
                    speak(micOn)
                }
            }
            "room_roster" -> {
                val a = v.optJSONArray("members") ?: JSONArray()
                roster = List(a.length()) {
                    val m = a.getJSONObject(it)
                    RoomMember(
                        m.optString("address"), m.optString("nick"), m.optBoolean("speaking"),
                        m.optBoolean("hand"), m.optBoolean("granted"), m.optBoolean("video"),
                    )
                }
                info = info?.copy(members = roster.size)
                // A grant given or taken turns my microphone on or off.
                if (phase == RoomPhase.Live && audioGranted != micOn) speak(audioGranted)
            }
            "room_chat" -> lines = lines + RoomLine.Chat(
                v.optString("id"), v.optString("from"), v.optString("nick"), v.optString("text"),
                v.optBoolean("via_owner"),
            )
            "room_gift" -> lines = lines + RoomLine.Gift(
                v.optString("id"), v.optString("from"), v.optString("nick"), v.optString("kind"),
                v.optInt("amount"), v.optBoolean("paid"),
            )
            "room_notice" -> lines = lines + RoomLine.Notice(v.optString("id"), v.optString("text"))
            // The host left. My own leaving has ended the room here already.
            "room_ended" -> if (phase != RoomPhase.Idle) end()
            "room_error" -> {
                problem = v.optString("message").ifEmpty { "The room reported a problem." }
                if (phase == RoomPhase.Joining) phase = RoomPhase.Idle
            }
        }
    }
}

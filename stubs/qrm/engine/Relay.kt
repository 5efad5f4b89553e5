/*
 * Stand-in for the network half of libqrm (the native peer-to-peer engine, which no registry
 * serves): an in-process relay between every engine started in this JVM. Each started QRMBridge
 * is a [Node]; the relay keeps who is running, the requests that wait for their recipient to
 * accept the sender, the open rooms, and what each identity has published ([Store], kept while the
 * JVM runs). Nothing is held for a device that is not running: messages aren't stored.
 */
package qrm.engine

import chat.qrm.QRMBridge
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object Relay {
    /** Running devices by address. Everything here is guarded by the Relay's lock. */
    val running = LinkedHashMap<String, Node>()
    private val stores = HashMap<String, Store>()
    /** Open rooms by id. */
    val rooms = LinkedHashMap<String, Room>()
    /** Requests handed to a stranger, waiting for that stranger to accept (watch) their sender. */
    val mail = mutableListOf<Mail>()
    /** Room sinks are called from this thread, as an engine calls them from its own. */
    val sinks = Executors.newSingleThreadExecutor { Thread(it, "qrm-relay").apply { isDaemon = true } }
    private val random = SecureRandom()

    /** The rooms opened with a cell and still open, as (cell, the room as RoomInfo reads it). */
    fun listedRooms(): List<Pair<String, JSONObject>> = synchronized(this) {
        rooms.values.mapNotNull { r -> r.cell?.let { it to r.json() } }
    }

    fun store(address: String) = stores.getOrPut(address) { Store() }

    /** 16 random bytes, base64url: 22 characters, the form of a room id. */
    fun newId(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(16).also(random::nextBytes))

    /** Hands a message to the running device [to]: a message from a contact, a request from a
     *  stranger when it takes them (held until it accepts), else nothing; the sender learns which. */
    fun deliver(from: Node, to: String, id: String, body: String, life: JSONObject?) {
        val peer = running[to]
        val kind = when {
            peer == null -> null
            from.address in peer.watching -> "message"
            peer.acceptUnknown -> "request".also { mail += Mail(from.address, to, id) }
            else -> null
        }
        if (kind != null) peer?.emit(kind, "from" to from.address, "id" to id, "body" to body, "life" to life)
        from.emit(when (kind) { "message" -> "delivered"; "request" -> "pending"; else -> "undelivered" }, "to" to to, "id" to id)
    }

    /** [n] accepted [sender]: its held requests from them count as delivered. */
    fun accepted(n: Node, sender: String) {
        val waiting = mail.filter { it.from == sender && it.to == n.address }
        mail -= waiting
        waiting.forEach { m -> running[sender]?.emit("delivered", "to" to m.to, "id" to m.id) }
    }

    /** Whether [audience] (the object form) lets [viewer] see what [owner] published. */
    fun admits(audience: JSONObject?, owner: String, viewer: String): Boolean {
        if (audience == null || viewer == owner || audience.optString("t") == "public") return true
        val rules = audience.optJSONArray("rules") ?: return false
        return (0 until rules.length()).map(rules::getJSONObject).any { r ->
            when (r.optString("t")) {
                "buddies" -> viewer in running[owner]?.watching.orEmpty()
                "tribe" -> r.optString("tribe") in store(viewer).claims
                "address" -> r.optString("address") == viewer
                "room" -> rooms[r.optString("room_id")]?.members?.containsKey(viewer) == true
                else -> false
            }
        }
    }

    /** The running author of post [postId] and the post. */
    fun post(postId: String): Pair<Node, JSONObject>? = running.values.firstNotNullOfOrNull { n ->
        n.store.posts.find { it.optString("id") == postId }?.let { n to it }
    }

    /** Sends a post room's event to its author and to everyone reading the post. */
    fun postEvent(owner: Node, postId: String, event: JSONObject) {
        event.put("post_id", postId)
        (listOf(owner) + running.values.filter { it.reading == postId }).distinct().forEach { it.emit(event) }
    }
}

/** What one identity keeps between starts. */
class Store {
    val posts = mutableListOf<JSONObject>()
    var profile: JSONObject? = null
    var defaultAudience = audience(JSONArray().put("buddies"))
    var claims = listOf<String>()
    val wall = mutableListOf<JSONObject>()
    val comments = HashMap<String, MutableList<JSONObject>>()
    val reactions = HashMap<String, MutableList<String>>()
    /** Wake secrets that contacts handed us, by contact. */
    val wakeSecrets = HashMap<String, String>()
    var wakeOn = false
}

/** One started engine: a device. */
class Node(val handle: Long, val key: Identity, dir: File) {
    val address = key.address
    val mediaDir = File(dir, "media")
    val store = Relay.store(address)
    val events = ConcurrentLinkedQueue<String>()
    @Volatile var sink: QRMBridge.RoomSink? = null
    var acceptUnknown = false
    val watching = LinkedHashSet<String>()
    var room: Room? = null
    /** The post whose room this device reads, and its nick there. */
    var reading: String? = null
    var readNick = ""
    val readBefore = HashSet<String>()
    /** Audio frames from each other member, and video units, waiting to be pulled. */
    val audioIn = HashMap<String, ArrayDeque<ShortArray>>()
    val videoIn = ArrayDeque<Frame>()
    /** When the next audio push / pull is due, in nanoseconds. */
    val clock = LongArray(2)

    val name: String? get() = store.profile?.optString("name")?.ifEmpty { null }

    fun emit(event: JSONObject) { events += event.toString() }
    fun emit(type: String, vararg fields: Pair<String, Any?>) = emit(obj("type" to type, *fields))
    fun roomEvent(type: String, vararg fields: Pair<String, Any?>) {
        val s = sink ?: return
        val event = obj("type" to type, *fields).toString()
        Relay.sinks.execute { s.onRoomEvent(event) }
    }

    /** Holds back the calling audio thread ([dir] 0 push, 1 pull) so that [samples] take their
     *  real time at 48 kHz; at most 100 ms may be caught up at once. */
    fun pace(dir: Int, samples: Int) {
        val now = System.nanoTime()
        val due = maxOf(clock[dir], now - 100_000_000)
        clock[dir] = due + samples * 1_000_000_000L / 48_000
        if (due > now) Thread.sleep((due - now) / 1_000_000, ((due - now) % 1_000_000).toInt())
    }

    /** Copies the media file of [spec] (path, kind, nsfw) into the media dir; its reference. */
    fun keep(spec: JSONObject): JSONObject? = runCatching {
        val bytes = File(spec.getString("path")).readBytes()
        val id = Relay.newId()
        File(mediaDir, id).apply { parentFile?.mkdirs() }.writeBytes(bytes)
        val kind = spec.optString("kind", "photo")
        obj(
            "id" to id, "kind" to kind, "bytes" to bytes.size, "sha256" to sha256(bytes), "nsfw" to spec.optBoolean("nsfw"),
            "mime" to (java.net.URLConnection.guessContentTypeFromStream(bytes.inputStream())
                ?: if (kind == "video") "video/mp4" else "application/octet-stream"),
        )
    }.getOrNull()

    /** Leaves the room; the host leaving ends it for everyone. */
    fun leaveRoom(): Boolean {
        val r = room ?: return false
        room = null
        audioIn.clear()
        videoIn.clear()
        val me = r.members.remove(address)
        roomEvent("room_left")
        if (r.host == address) {
            Relay.rooms.remove(r.id)
            r.members.values.forEach { it.node.room = null; it.node.roomEvent("room_ended") }
            r.members.clear()
        } else {
            r.notice("${me?.nick} left")
            r.roster()
        }
        return true
    }
}

class Member(val node: Node, val nick: String) {
    var speaking = false
    var hand = false
    var granted = false
    var video = false
}

class Room(val id: String, val host: String, val title: String, val mode: String, val cell: String?) {
    val members = LinkedHashMap<String, Member>()
    var focus: String? = null

    fun json() = obj("room_id" to id, "host" to host, "title" to title, "mode" to mode, "cell" to cell, "members" to members.size)

    fun send(type: String, vararg fields: Pair<String, Any?>) = members.values.forEach { it.node.roomEvent(type, *fields) }

    fun notice(text: String) = send("room_notice", "id" to Relay.newId(), "text" to text)

    fun roster() = send(
        "room_roster", "focus" to focus,
        "members" to JSONArray(members.map { (a, m) ->
            obj("address" to a, "nick" to m.nick, "speaking" to m.speaking, "hand" to m.hand, "granted" to m.granted, "video" to m.video)
        }),
    )
}

class Mail(val from: String, val to: String, val id: String)

/** One video unit: its source ("" for the room's host), bytes and whether it is a key frame. */
class Frame(val source: String, val bytes: ByteArray, val key: Boolean)

fun obj(vararg fields: Pair<String, Any?>) = JSONObject().apply { fields.forEach { (k, v) -> put(k, v) } }

/** Audience specs as the app sends them ("public", "buddies", "tribe:x", "addr:x", "room:x") in the
 *  object form that it reads back. */
fun audience(specs: JSONArray): JSONObject {
    val list = List(specs.length(), specs::getString)
    if ("public" in list) return obj("t" to "public")
    return obj("t" to "rules", "rules" to JSONArray(list.mapNotNull { s ->
        val v = s.substringAfter(':')
        when (s.substringBefore(':')) {
            "buddies" -> obj("t" to "buddies")
            "tribe" -> obj("t" to "tribe", "tribe" to v)
            "addr" -> obj("t" to "address", "address" to v)
            "room" -> obj("t" to "room", "room_id" to v)
            else -> null
        }
    }))
}

fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

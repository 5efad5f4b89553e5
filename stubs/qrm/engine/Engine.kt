/*
 * Stand-in for libqrm, the native peer-to-peer engine that no registry serves: the engine itself.
 * stubs/libqrm.c hands every native method of chat.qrm.QRMBridge to the method of the same name
 * here. A start keeps an Ed25519 identity at the given path and joins the in-process [Relay],
 * which routes between all the engines started in this JVM (each QRMBridge on its own files dir
 * is another device). Events go out as the JSON that the app's parsers read: through nativePoll,
 * and through the room sink for live rooms.
 */
package qrm.engine

import chat.qrm.Geohash
import chat.qrm.Precision
import chat.qrm.QRMBridge
import java.io.File
import java.math.BigInteger
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.sqrt
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

/** An Ed25519 identity kept as text (the base64 private seed) in [file], made on first use. */
class Identity(file: File) {
    private val seed = file.takeIf(File::exists)
        ?.let { Ed25519PrivateKeyParameters(Base64.getDecoder().decode(it.readText().trim())) }
        ?: Ed25519PrivateKeyParameters(SecureRandom()).also { file.writeText(Base64.getEncoder().encodeToString(it.encoded) + "\n") }

    /** The libp2p protobuf form of the public key: type Ed25519, 32 bytes. */
    val publicKey = byteArrayOf(0x08, 0x01, 0x12, 0x20) + seed.generatePublicKey().encoded

    /** `qrm://` and the peer id: the identity multihash of [publicKey] in base58btc ("12D3KooW…"). */
    val address = "qrm://" + base58(byteArrayOf(0x00, publicKey.size.toByte()) + publicKey)

    fun sign(data: ByteArray): ByteArray =
        Ed25519Signer().run { init(true, seed); update(data, 0, data.size); generateSignature() }

    /** The wake secret this identity hands [contact]; only it can make it. */
    fun secret(contact: String) = sha256(seed.encoded + contact.toByteArray())

    private fun base58(bytes: ByteArray): String {
        val digits = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
        val out = StringBuilder()
        var n = BigInteger(1, bytes)
        while (n.signum() > 0) {
            val (q, r) = n.divideAndRemainder(BigInteger.valueOf(58))
            out.append(digits[r.toInt()]); n = q
        }
        repeat(bytes.takeWhile { it.toInt() == 0 }.size) { out.append('1') }
        return out.reverse().toString()
    }
}

object Engine {
    /** The multiaddr a relay must be: /ip4|ip6|dns4|dns6|dns/<host>/udp/<port>/quic-v1/p2p/<peer id>. */
    private val RELAY = Regex("/(ip4|ip6|dns4|dns6|dns)/[^/]+/udp/\\d+/quic-v1/p2p/12D3KooW[1-9A-HJ-NP-Za-km-z]{44}")
    private val ADDRESS = Regex("qrm://12D3KooW[1-9A-HJ-NP-Za-km-z]{44}")
    private val TIER = obj(
        "width" to 854, "height" to 480, "fps" to 24, "bitrate" to 500_000, "keyframe_every_ms" to 2000,
        "max_tiles" to 6, "max_frame_bytes" to 256 * 1024,
    )
    private val handles = AtomicLong()
    private val nodes = ConcurrentHashMap<Long, Node>()

    /** Runs [block] on the device [h] under the relay's lock; [otherwise] once it has stopped. */
    private fun <T> on(h: Long, otherwise: T, block: Node.() -> T): T =
        synchronized(Relay) { nodes[h]?.block() ?: otherwise }

    private fun now() = System.currentTimeMillis()

    // ---- Start, presence, messages --------------------------------------------------------

    @JvmStatic fun nativeStart(identityPath: String, relay: String, bootstrapsJson: String): Long {
        if (!RELAY.matches(relay)) return 0
        val key = runCatching { Identity(File(identityPath)) }.getOrNull() ?: return 0
        val n = Node(handles.incrementAndGet(), key, File(identityPath).parentFile)
        synchronized(Relay) {
            nodes[n.handle] = n
            Relay.running[n.address] = n
            n.emit("ready", "address" to n.address)
            n.emit("reachable")
            Relay.running.values.filter { n.address in it.watching }.forEach { it.emit("online", "address" to n.address) }
        }
        return n.handle
    }

    @JvmStatic fun nativeStop(h: Long): Unit = synchronized(Relay) {
        val n = nodes.remove(h) ?: return
        n.leaveRoom()
        n.reading = null
        Relay.running.remove(n.address)
        Relay.running.values.filter { n.address in it.watching }.forEach { it.emit("offline", "address" to n.address) }
    }

    @JvmStatic fun nativeAddress(h: Long): String = on(h, "") { address }

    @JvmStatic fun nativePoll(h: Long): String? = on(h, null) { events.poll() }

    @JvmStatic fun nativeWatch(h: Long, address: String) = on(h, false) {
        if (!ADDRESS.matches(address)) return@on false
        watching += address
        Relay.accepted(this, address)
        emit(if (address in Relay.running) "online" else "offline", "address" to address)
        if (store.wakeOn) { Relay.store(address).wakeSecrets[this.address] = key.secret(address); emit("wake_slots") }
        true
    }

    @JvmStatic fun nativeForget(h: Long, address: String) = on(h, false) {
        if (watching.remove(address) && store.wakeOn) emit("wake_slots")
        true
    }

    @JvmStatic fun nativeAcceptUnknown(h: Long, accept: Boolean) = on(h, false) { acceptUnknown = accept; true }

    @JvmStatic fun nativeSend(h: Long, address: String, body: String) = nativeSendLife(h, address, body, null)

    @JvmStatic fun nativeSendLife(h: Long, address: String, body: String, lifeJson: String?): String? = on(h, null) {
        if (!ADDRESS.matches(address)) return@on null
        val id = Relay.newId()
        Relay.deliver(this, address, id, body, lifeJson?.let(::JSONObject))
        // The device is down: the message is not held, but its wake push can be knocked.
        if (address !in Relay.running) emit("knock", "to" to address)
        id
    }

    @JvmStatic fun nativeTap(h: Long, address: String, x: Float, y: Float, force: Float) = on(h, false) {
        val peer = Relay.running[address]?.takeIf { this.address in it.watching } ?: return@on false
        peer.emit("tap", "from" to this.address, "x" to x, "y" to y, "force" to force)
        true
    }

    // ---- Wake push ------------------------------------------------------------------------

    @JvmStatic fun nativeWakeEnable(h: Long, enable: Boolean) = on(h, false) {
        store.wakeOn = enable
        if (enable) watching.forEach { Relay.store(it).wakeSecrets[address] = key.secret(it) }
        emit("wake_slots")
        true
    }

    /** One slot per contact: the hash of the secret handed to it. */
    @JvmStatic fun nativeWakeSlots(h: Long): String? = on(h, null) {
        JSONArray(if (store.wakeOn) watching.map { sha256(key.secret(it).toByteArray()) } else emptyList()).toString()
    }

    /** {public_key, registration: {address, token, slots, signed_unix_ms}, signature}: the signature
     *  is over the registration object's exact bytes, as Signed.kt checks operator records. */
    @JvmStatic fun nativeWakeRegistration(h: Long, token: String): String? = on(h, null) {
        val registration = obj(
            "address" to address, "token" to token, "slots" to JSONArray(nativeWakeSlots(h)), "signed_unix_ms" to now(),
        ).toString()
        val b64 = Base64.getEncoder()
        "{\"public_key\":\"${b64.encodeToString(key.publicKey)}\",\"registration\":$registration," +
            "\"signature\":\"${b64.encodeToString(key.sign(registration.toByteArray()))}\"}"
    }

    @JvmStatic fun nativeWakeSecret(h: Long, address: String): String? = on(h, null) { store.wakeSecrets[address] }

    // ---- Rooms ----------------------------------------------------------------------------

    @JvmStatic fun nativeRoomSetSink(h: Long, sink: QRMBridge.RoomSink?) = on(h, false) { this.sink = sink; true }

    @JvmStatic fun nativeRoomOpen(h: Long, title: String, mode: String, cell: String?, indexJson: String?): String? = on(h, null) {
        leaveRoom()
        val r = Room(Relay.newId(), address, title, mode, cell?.ifEmpty { null })
        Relay.rooms[r.id] = r
        r.members[address] = Member(this, name ?: "host")
        room = r
        roomEvent("room_opened", "room" to r.json())
        r.roster()
        r.id
    }

    /** [room] is a room id or a join line ("qrm://…?room=<id>"). */
    @JvmStatic fun nativeRoomJoin(h: Long, room: String, nick: String, mic: Boolean) = on(h, false) {
        val r = Relay.rooms[room.substringAfter("room=").trim()]
            ?: return@on true.also { roomEvent("room_error", "message" to "That room is not open.") }
        if (this.room !== r) {
            leaveRoom()
            r.members[address] = Member(this, nick).apply { hand = mic }
            this.room = r
            roomEvent("room_joined", "room" to r.json())
            r.notice("$nick joined")
            r.roster()
        }
        true
    }

    @JvmStatic fun nativeRoomLeave(h: Long) = on(h, false) { leaveRoom() }

    @JvmStatic fun nativeRoomChat(h: Long, text: String) = nativeRoomChatLife(h, text, null)

    @JvmStatic fun nativeRoomChatLife(h: Long, text: String, lifeJson: String?) = on(h, false) {
        val r = room ?: return@on false
        r.send(
            "room_chat", "id" to Relay.newId(), "from" to address, "nick" to r.members[address]?.nick, "text" to text,
            "via_owner" to (address == r.host), "sent_unix_ms" to now(), "life" to lifeJson?.let(::JSONObject),
        )
        true
    }

    @JvmStatic fun nativeRoomGift(h: Long, kind: String, amount: Int) = on(h, false) {
        val r = room ?: return@on false
        r.send(
            "room_gift", "id" to Relay.newId(), "from" to address, "nick" to r.members[address]?.nick,
            "kind" to kind, "amount" to amount, "paid" to false,
        )
        true
    }

    /** A reaction goes to the post being read, else to the live room. */
    @JvmStatic fun nativeRoomReact(h: Long, kind: String) = on(h, false) {
        val postId = reading
        val owner = postId?.let(Relay::post)?.first
        if (postId == null || owner == null) return@on room?.send("room_reaction", "from" to address, "kind" to kind) != null
        owner.store.reactions.getOrPut(postId) { mutableListOf() } += kind
        Relay.postEvent(owner, postId, obj("type" to "room_reaction", "from" to address, "kind" to kind))
        true
    }

    @JvmStatic fun nativeRoomHand(h: Long, up: Boolean) = on(h, false) {
        val r = room ?: return@on false
        r.members[address]?.hand = up
        r.roster()
        true
    }

    /** Runs [change] on member [who] of the room this device hosts, then sends the roster. */
    private fun host(h: Long, who: String?, change: Room.(Member) -> Unit) = on(h, false) {
        val r = room?.takeIf { it.host == address } ?: return@on false
        val targets = if (who == null) r.members.values.filter { it.node !== this } else listOfNotNull(r.members[who])
        if (targets.isEmpty()) return@on false
        targets.forEach { r.change(it) }
        r.roster()
        true
    }

    @JvmStatic fun nativeRoomGrant(h: Long, who: String, audio: Boolean) =
        host(h, who) { it.granted = audio; if (audio) it.hand = false }

    @JvmStatic fun nativeRoomGrantVideo(h: Long, who: String, video: Boolean) = host(h, who) { it.video = video }

    @JvmStatic fun nativeRoomFocus(h: Long, who: String?) = on(h, false) {
        val r = room?.takeIf { it.host == address && (who == null || who in it.members) } ?: return@on false
        r.focus = who
        r.roster()
        true
    }

    /** Takes [who] (everyone but the host when null) off the stage: no mic, no video, hand down. */
    @JvmStatic fun nativeRoomDropStage(h: Long, who: String?) = host(h, who) { m ->
        m.granted = false; m.video = false; m.hand = false
        if (focus == m.node.address) focus = null
    }

    @JvmStatic fun nativeRoomCamera(h: Long, camera: Boolean) = on(h, false) {
        val r = room ?: return@on false
        r.members[address]?.video = camera
        r.roster()
        true
    }

    /** Takes a frame from the host or a member with the mic to every other member, at its real pace. */
    @JvmStatic fun nativeRoomAudioPush(h: Long, pcm: ShortArray, count: Int): Int {
        val n = nodes[h] ?: return 0.also { Thread.sleep(20) }
        n.pace(0, count)
        synchronized(Relay) {
            val r = n.room ?: return 0
            val me = r.members[n.address] ?: return 0
            if (n.address != r.host && !me.granted) return 0
            val frame = pcm.copyOf(count)
            val speaking = sqrt(frame.sumOf { it.toDouble() * it } / maxOf(count, 1)) > 1000
            if (speaking != me.speaking) { me.speaking = speaking; r.roster() }
            for (m in r.members.values) if (m !== me) m.node.audioIn.getOrPut(n.address) { ArrayDeque() }.run {
                if (size >= 25) removeFirst()
                addLast(frame)
            }
            return count
        }
    }

    /** Mixes one frame from each member that has sent audio; one frame's time per call. */
    @JvmStatic fun nativeRoomAudioPull(h: Long, pcm: ShortArray, count: Int): Int {
        val n = nodes[h] ?: return 0.also { Thread.sleep(20) }
        n.pace(1, count)
        synchronized(Relay) {
            val mix = IntArray(count)
            var got = 0
            for (queue in n.audioIn.values) {
                val frame = queue.removeFirstOrNull() ?: continue
                val k = minOf(frame.size, count)
                for (i in 0 until k) mix[i] += frame[i]
                got = maxOf(got, k)
            }
            for (i in 0 until got) pcm[i] = mix[i].coerceIn(-32768, 32767).toShort()
            return got
        }
    }

    @JvmStatic fun nativeVideoTier(): String = TIER.toString()

    /** A unit from a member showing video goes to every other member, keyed "" for the host. */
    @JvmStatic fun nativeRoomVideoPush(h: Long, data: ByteArray, len: Int, keyframe: Boolean) = on(h, false) {
        val r = room ?: return@on false
        if (r.members[address]?.video != true || len > TIER.getInt("max_frame_bytes")) return@on false
        val frame = Frame(if (address == r.host) "" else address, data.copyOf(len), keyframe)
        for (m in r.members.values) if (m.node !== this) m.node.videoIn.run {
            if (size >= 60) removeFirst()
            addLast(frame)
        }
        true
    }

    @JvmStatic fun nativeRoomVideoPull(h: Long, data: ByteArray, len: Int, meta: IntArray): String? = on(h, null) {
        val f = videoIn.removeFirstOrNull() ?: return@on null
        meta[0] = minOf(len, f.bytes.size)
        meta[1] = if (f.key) 1 else 0
        f.bytes.copyInto(data, 0, 0, meta[0])
        f.source
    }

    // ---- Bulletin -------------------------------------------------------------------------

    private fun find(list: List<JSONObject>, id: String) = list.find { it.optString("id") == id }

    /** The media references of a post (an array) or a wall photo (one object). */
    private fun mediaOf(o: JSONObject): List<JSONObject> =
        o.optJSONObject("media")?.let(::listOf) ?: o.optJSONArray("media")?.let { a -> List(a.length(), a::getJSONObject) }.orEmpty()

    @JvmStatic fun nativeBulletinPost(h: Long, specJson: String) = on(h, false) {
        val spec = JSONObject(specJson)
        val specs = spec.optJSONArray("media") ?: JSONArray()
        val media = JSONArray()
        for (i in 0 until specs.length()) media.put(keep(specs.getJSONObject(i)) ?: return@on false)
        val at = spec.optJSONArray("at")
        val post = obj(
            "id" to Relay.newId(), "author" to address, "created_unix_ms" to now(), "text" to spec.optString("text"),
            "media" to media, "audience" to (spec.optJSONArray("audience")?.let(::audience) ?: store.defaultAudience),
            "tribes" to (spec.optJSONArray("tribes") ?: JSONArray()), "kind" to spec.optString("kind", "post"),
            "cell" to at?.let { Geohash.encode(it.getDouble(0), it.getDouble(1), 5) },
        )
        store.posts += post
        emit("bulletin_posted", "post" to post)
        true
    }

    @JvmStatic fun nativeBulletinEdit(h: Long, postId: String, text: String?, tribesJson: String?, audienceJson: String?) = on(h, false) {
        val post = find(store.posts, postId) ?: return@on false
        text?.let { post.put("text", it) }
        tribesJson?.let { post.put("tribes", JSONArray(it)) }
        audienceJson?.let { post.put("audience", audience(JSONArray(it))) }
        post.put("updated_unix_ms", maxOf(now(), post.getLong("created_unix_ms") + 1))
        true
    }

    @JvmStatic fun nativeBulletinDelete(h: Long, postId: String) = on(h, false) {
        store.posts.removeIf { it.optString("id") == postId }.also { if (it) emit("bulletin_deleted", "id" to postId) }
    }

    @JvmStatic fun nativeBulletinDefaultAudience(h: Long, audienceJson: String) =
        on(h, false) { store.defaultAudience = audience(JSONArray(audienceJson)); true }

    @JvmStatic fun nativeBulletinClaims(h: Long, claimsJson: String) = on(h, false) {
        store.claims = JSONArray(claimsJson).let { a -> List(a.length(), a::getString) }
        true
    }

    /** Lists what [author]'s device shows this one: refused outside its profile's audience. */
    @JvmStatic fun nativeBulletinList(h: Long, author: String, before: Long, limit: Int) = on(h, false) {
        val owner = Relay.running[author]
        when {
            owner == null -> emit("bulletin_failed", "author" to author, "reason" to "The author is offline.")
            !Relay.admits(owner.store.profile?.optJSONObject("audience"), author, address) ->
                emit("bulletin_refused", "author" to author, "reason" to "Not in this profile's audience.")
            else -> emit("bulletin_listing", "author" to author, "posts" to JSONArray(owner.store.posts
                .filter { (before <= 0 || it.getLong("created_unix_ms") < before) && Relay.admits(it.optJSONObject("audience"), author, address) }
                .sortedByDescending { it.getLong("created_unix_ms") }.take(limit)))
        }
        true
    }

    @JvmStatic fun nativeBulletinHome(h: Long) = on(h, false) {
        emit(
            "bulletin_home", "posts" to JSONArray(store.posts), "media_dir" to mediaDir.path,
            "default_audience" to store.defaultAudience, "profile" to store.profile,
        )
        true
    }

    /** Copies [mediaId] from [author]'s device to [outPath], if its post or photo admits this device. */
    @JvmStatic fun nativeBulletinFetchMedia(h: Long, author: String, mediaId: String, outPath: String) = on(h, false) {
        val owner = Relay.running[author] ?: return@on false
        val holder = (owner.store.posts + owner.store.wall).find { o -> mediaOf(o).any { it.optString("id") == mediaId } }
        if (holder == null || !Relay.admits(holder.optJSONObject("audience"), author, address)) return@on false
        val bytes = File(owner.mediaDir, mediaId).readBytes()
        File(outPath).apply { parentFile?.mkdirs() }.writeBytes(bytes)
        for (offset in 65536 until bytes.size step 65536) {
            emit("bulletin_progress", "media_id" to mediaId, "offset" to offset, "total" to bytes.size)
        }
        emit("bulletin_media", "media_id" to mediaId, "path" to outPath, "sha256" to sha256(bytes))
        true
    }

    // ---- Post rooms: reading, comments ----------------------------------------------------

    /** Joins the room of [author]'s post: its comments (and, the first time, its reactions) replay. */
    @JvmStatic fun nativePostRead(h: Long, author: String, postId: String, nick: String?) = on(h, false) {
        val owner = Relay.running[author] ?: return@on false
        val post = find(owner.store.posts, postId) ?: return@on false
        if (!Relay.admits(post.optJSONObject("audience"), author, address)) return@on false
        reading = postId
        readNick = nick ?: name ?: "Guest"
        owner.store.comments[postId]?.forEach { emit(JSONObject(it.toString()).put("type", "room_chat").put("post_id", postId)) }
        if (readBefore.add(postId)) owner.store.reactions[postId]?.forEach { emit("room_reaction", "post_id" to postId, "kind" to it) }
        true
    }

    /** The running author of [postId], when this device may comment there: it reads the post or wrote it. */
    private fun Node.postRoom(postId: String) = Relay.post(postId)?.first?.takeIf { it === this || reading == postId }

    @JvmStatic fun nativePostComment(h: Long, postId: String, text: String) = on(h, false) {
        val owner = postRoom(postId) ?: return@on false
        val comment = obj(
            "id" to Relay.newId(), "from" to address, "nick" to if (reading == postId) readNick else name ?: "host",
            "text" to text, "sent_unix_ms" to now(), "modified_unix_ms" to 0,
        )
        owner.store.comments.getOrPut(postId) { mutableListOf() } += comment
        Relay.postEvent(owner, postId, JSONObject(comment.toString()).put("type", "room_chat"))
        true
    }

    /** Edits one's own comment. */
    @JvmStatic fun nativePostEditComment(h: Long, postId: String, commentId: String, text: String) = on(h, false) {
        val owner = postRoom(postId) ?: return@on false
        val c = owner.store.comments[postId]?.let { find(it, commentId) }?.takeIf { it.optString("from") == address } ?: return@on false
        c.put("text", text).put("modified_unix_ms", now())
        Relay.postEvent(owner, postId, obj("type" to "room_chat_edited", "id" to commentId, "text" to text, "modified_unix_ms" to c.getLong("modified_unix_ms")))
        true
    }

    /** Deletes one's own comment, or any comment on one's own post. */
    @JvmStatic fun nativePostDeleteComment(h: Long, postId: String, commentId: String) = on(h, false) {
        val owner = postRoom(postId) ?: return@on false
        val removed = owner.store.comments[postId]
            ?.removeIf { it.optString("id") == commentId && (owner === this || it.optString("from") == address) } == true
        if (removed) Relay.postEvent(owner, postId, obj("type" to "room_chat_deleted", "id" to commentId))
        removed
    }

    @JvmStatic fun nativeRoomEditComment(h: Long, commentId: String, text: String): Boolean =
        on(h, null) { reading }?.let { nativePostEditComment(h, it, commentId, text) } ?: false

    @JvmStatic fun nativeRoomDeleteComment(h: Long, commentId: String): Boolean =
        on(h, null) { reading }?.let { nativePostDeleteComment(h, it, commentId) } ?: false

    // ---- Profiles -------------------------------------------------------------------------

    /** Publishes the profile; with show_on_map its cell is the fix cut to the precision's length. */
    @JvmStatic fun nativeProfileSet(h: Long, specJson: String) = on(h, false) {
        val spec = JSONObject(specJson)
        val at = spec.optJSONArray("at")
        val length = Precision.from(spec.optString("precision")).cellLength
        val onMap = spec.optBoolean("show_on_map")
        store.profile = obj(
            "address" to address, "name" to spec.optString("name"), "tribes" to (spec.optJSONArray("tribes") ?: JSONArray()),
            "country" to spec.optString("country").ifEmpty { null }, "precision" to spec.optString("precision"),
            "cell" to at?.takeIf { onMap && length > 0 }?.let { Geohash.encode(it.getDouble(0), it.getDouble(1), length) },
            "show_on_map" to onMap, "audience" to audience(spec.optJSONArray("audience") ?: JSONArray()),
            "index" to spec.optJSONArray("index"), "updated_unix_ms" to now(),
            "mentionable" to spec.optBoolean("mentionable"), "discoverable" to spec.optBoolean("discoverable"),
        )
        emit("profile_set")
        indexed()
        true
    }

    /** Whether the map pin stands: shared, placed in a cell, and carried by an index node. */
    private fun Node.indexed() {
        val p = store.profile ?: return
        val cell = p.optString("cell").isNotEmpty()
        emit(
            "profile_indexed", "sharing" to p.optBoolean("show_on_map"),
            "ok" to (p.optBoolean("show_on_map") && cell && (p.optJSONArray("index")?.length() ?: 0) > 0),
            "reason" to if (cell) null else "Your location is not known yet.",
        )
    }

    @JvmStatic fun nativeProfileActive(h: Long, active: Boolean) = on(h, false) { if (active) indexed(); true }

    @JvmStatic fun nativeProfileGet(h: Long, address: String) = on(h, false) {
        val p = Relay.running[address]?.store?.profile?.takeIf { Relay.admits(it.optJSONObject("audience"), address, this.address) }
        emit("profile_fetched", "address" to address, "profile" to p)
        true
    }

    // ---- The photo wall -------------------------------------------------------------------

    private fun Store.renumber() {
        wall.sortBy { it.getInt("position") }
        wall.forEachIndexed { i, p -> p.put("position", i) }
    }

    @JvmStatic fun nativeWallAdd(h: Long, specJson: String) = on(h, false) {
        val spec = JSONObject(specJson)
        val photo = obj(
            "id" to Relay.newId(), "owner" to address, "media" to (keep(spec) ?: return@on false),
            "audience" to audience(spec.optJSONArray("audience") ?: JSONArray()), "caption" to spec.optString("caption"),
            "position" to store.wall.size, "added_unix_ms" to now(),
        )
        store.wall += photo
        emit("wall_photo", "photo" to photo)
        true
    }

    @JvmStatic fun nativeWallGet(h: Long, address: String) = on(h, false) {
        val wall = Relay.running[address]?.store?.wall.orEmpty().filter { Relay.admits(it.optJSONObject("audience"), address, this.address) }
        emit("wall_fetched", "address" to address, "photos" to JSONArray(wall))
        true
    }

    @JvmStatic fun nativeWallHome(h: Long) = on(h, false) {
        emit("wall_home", "photos" to JSONArray(store.wall), "media_dir" to mediaDir.path)
        true
    }

    @JvmStatic fun nativeWallSet(h: Long, photoId: String, audienceJson: String?, caption: String?) = on(h, false) {
        val photo = find(store.wall, photoId) ?: return@on false
        audienceJson?.let { photo.put("audience", audience(JSONArray(it))) }
        caption?.let { photo.put("caption", it) }
        emit("wall_photo", "photo" to photo)
        true
    }

    /** Puts the photos in the order of [idsJson]; photos it leaves out keep their order after them. */
    @JvmStatic fun nativeWallOrder(h: Long, idsJson: String) = on(h, false) {
        val ids = JSONArray(idsJson).let { a -> List(a.length(), a::getString) }
        store.wall.forEach { p -> p.put("position", ids.indexOf(p.getString("id")).takeIf { it >= 0 } ?: (ids.size + p.getInt("position"))) }
        store.renumber()
        emit("wall_ordered")
        true
    }

    @JvmStatic fun nativeWallRemove(h: Long, photoId: String) = on(h, false) {
        store.wall.removeIf { it.optString("id") == photoId }.also { if (it) { store.renumber(); emit("wall_removed", "id" to photoId) } }
    }
}

package chat.qrm

import android.content.Context
import java.io.File
import org.json.JSONArray

/**
 * Thin JNI wrapper around the native `qrm` engine. Every call is a no-op
 * (false / null / 0 / empty) while the engine is not running.
 */
class QRMBridge(private val context: Context) {
    /** Opaque engine handle; 0 when not running. */
    private var handle: Long = 0

    /**
     * Raw handle for callers that use the external functions directly. It is 0 when not running,
     * and those functions do not check it.
     */
    fun handle(): Long = handle

    val running: Boolean get() = handle != 0L

    /** This device's address, or null when not running. */
    val address: String? get() = if (handle == 0L) null else nativeAddress(handle)

    /** Start the engine. Persists the identity under the app's private
     *  files dir, so the address stays the same across restarts. Returns
     *  whether the engine is running afterwards. */
    fun start(relay: String): Boolean {
        // Repeat calls keep the existing engine and ignore the new relay, so changing relays needs
        // stop() first.
        if (running) return true
        // Must match the path exportIdentity reads. The parent directory is created here so the
        // engine can write the key file into qrm/.
        val identity = context.filesDir.resolve("qrm/identity.key").apply {
            parentFile?.mkdirs()
        }.absolutePath
        // The relay goes in twice: once as itself, and once as the only entry of the bootstrap
        // list. For example, "r" becomes ["r"]. A returned 0 means start failed, and running stays
        // false.
        handle = nativeStart(identity, relay, JSONArray().put(relay).toString())
        return running
    }

    /** This device's stored identity, trimmed. Null when the identity file
     *  is missing, empty or unreadable. */
    fun exportIdentity(): String? = runCatching {
        // Reads the file that nativeStart keeps. Before the first start, or if reading fails,
        // runCatching turns the error into null.
        context.filesDir.resolve("qrm/identity.key").readText().trim()
            .takeIf { it.isNotEmpty() }
    }.getOrNull()

    fun watch(address: String): Boolean =
        handle != 0L && nativeWatch(handle, address)

    /** Forget a contact address in the engine. */
    fun forget(address: String): Boolean =
        handle != 0L && nativeForget(handle, address)

    // ---- Rooms ----

    interface RoomSink {
        fun onRoomEvent(json: String)
    }

    /** Set (or clear with null) the sink that receives room events. */
    fun roomSink(sink: RoomSink?): Boolean =
        handle != 0L && nativeRoomSetSink(handle, sink)

    /** Open our own room. */
    fun roomOpen(title: String, mode: String, cell: String?, indexJson: String?): String? =
        if (handle == 0L) null else nativeRoomOpen(handle, title, mode, cell, indexJson)

    /** Join a room. */
    fun roomJoin(room: String, nick: String, mic: Boolean): Boolean =
        handle != 0L && nativeRoomJoin(handle, room, nick, mic)

    /** Leave the room. */
    fun roomLeave(): Boolean = handle != 0L && nativeRoomLeave(handle)

    /** Send a room chat message. */
    fun roomChat(text: String): Boolean =
        handle != 0L && nativeRoomChat(handle, text)

    fun roomGift(kind: String, amount: Int): Boolean =
        handle != 0L && nativeRoomGift(handle, kind, amount)

    /** Raise / lower the hand. */
    fun roomHand(up: Boolean): Boolean = handle != 0L && nativeRoomHand(handle, up)

    fun roomGrant(who: String, audio: Boolean): Boolean =
        handle != 0L && nativeRoomGrant(handle, who, audio)

    /**
     * Push [count] PCM samples from [pcm] into the room. Returns the value
     * reported by the engine, or 0 when not running.
     */
    fun roomAudioPush(pcm: ShortArray, count: Int): Int =
        if (handle == 0L) 0 else nativeRoomAudioPush(handle, pcm, count)

    /** Pull up to [count] PCM samples of room audio into [pcm]. Returns the
     *  value reported by the engine, or 0 when not running. */
    fun roomAudioPull(pcm: ShortArray, count: Int): Int =
        if (handle == 0L) 0 else nativeRoomAudioPull(handle, pcm, count)

    fun acceptUnknown(on: Boolean): Boolean =
        handle != 0L && nativeAcceptUnknown(handle, on)

    fun wakeEnable(on: Boolean): Boolean =
        handle != 0L && nativeWakeEnable(handle, on)

    fun wakeSlots(): String? =
        if (handle == 0L) null else nativeWakeSlots(handle)

    fun wakeRegistration(token: String): String? =
        if (handle == 0L) null else nativeWakeRegistration(handle, token)

    fun wakeSecret(address: String): String? =
        if (handle == 0L) null else nativeWakeSecret(handle, address)

    fun tap(address: String, x: Float, y: Float, force: Float): Boolean =
        handle != 0L && nativeTap(handle, address, x, y, force)

    /** Send a message. Returns the engine's result, or null when not running. */
    fun send(address: String, body: String): String? =
        if (handle == 0L) null else nativeSend(handle, address, body)

    /** Drain all pending engine events as a list of JSON strings. */
    fun drain(): List<String> {
        if (handle == 0L) return emptyList()
        val out = ArrayList<String>()
        while (true) {
            // Polls until the engine returns null. Events keep the order they were polled in. An
            // empty list means nothing was pending or the engine is stopped.
            val e = nativePoll(handle) ?: break
            out.add(e)
        }
        return out
    }

    fun stop() {
        // nativeStop runs only for a live handle. Resetting to 0 afterwards turns every wrapper
        // into a no-op and makes a second stop() do nothing native.
        if (handle != 0L) nativeStop(handle)
        handle = 0
    }

    /**
     * The external functions are public and take the handle as given. Unlike the wrappers above,
     * they do no zero-handle check, so callers must pass a handle from a running engine.
     */
    external fun nativeStart(identityPath: String, relay: String, bootstrapsJson: String): Long
    external fun nativeAddress(handle: Long): String
    external fun nativeWatch(handle: Long, address: String): Boolean
    external fun nativeForget(handle: Long, address: String): Boolean
    external fun nativeSend(handle: Long, address: String, body: String): String?
    external fun nativePoll(handle: Long): String?
    external fun nativeStop(handle: Long)
    external fun nativeAcceptUnknown(handle: Long, on: Boolean): Boolean
    external fun nativeWakeEnable(handle: Long, on: Boolean): Boolean
    external fun nativeWakeSlots(handle: Long): String?
    external fun nativeWakeRegistration(handle: Long, token: String): String?
    external fun nativeWakeSecret(handle: Long, address: String): String?
    external fun nativeTap(handle: Long, address: String, x: Float, y: Float, force: Float): Boolean

    // Room JNI.
    external fun nativeRoomSetSink(handle: Long, sink: RoomSink?): Boolean
    external fun nativeRoomOpen(handle: Long, title: String, mode: String, cell: String?, indexJson: String?): String?
    external fun nativeRoomJoin(handle: Long, room: String, nick: String, mic: Boolean): Boolean
    external fun nativeRoomLeave(handle: Long): Boolean
    external fun nativeRoomChat(handle: Long, text: String): Boolean
    external fun nativeRoomReact(handle: Long, kind: String): Boolean
    external fun nativeRoomGift(handle: Long, kind: String, amount: Int): Boolean
    external fun nativeRoomHand(handle: Long, up: Boolean): Boolean
    external fun nativeRoomGrant(handle: Long, who: String, audio: Boolean): Boolean
    external fun nativeRoomGrantVideo(handle: Long, who: String, video: Boolean): Boolean
    external fun nativeRoomAudioPush(handle: Long, pcm: ShortArray, count: Int): Int
    external fun nativeRoomAudioPull(handle: Long, pcm: ShortArray, count: Int): Int
    external fun nativeRoomFocus(handle: Long, who: String?): Boolean
    external fun nativeRoomDropStage(handle: Long, who: String?): Boolean
    external fun nativeRoomChatLife(handle: Long, text: String, lifeJson: String): Boolean
    external fun nativeRoomEditComment(handle: Long, commentId: String, text: String): Boolean
    external fun nativeRoomDeleteComment(handle: Long, commentId: String): Boolean

    // Wall JNI.
    external fun nativeWallAdd(handle: Long, specJson: String): Boolean
    external fun nativeWallGet(handle: Long, address: String): Boolean
    external fun nativeWallHome(handle: Long): Boolean
    external fun nativeWallSet(handle: Long, photoId: String, audienceJson: String?, caption: String?): Boolean
    external fun nativeWallOrder(handle: Long, idsJson: String): Boolean
    external fun nativeWallRemove(handle: Long, photoId: String): Boolean

    // Bulletin JNI.
    external fun nativeBulletinPost(handle: Long, specJson: String): Boolean
    external fun nativeBulletinEdit(handle: Long, postId: String, text: String?, tribesJson: String?, audienceJson: String?): Boolean
    external fun nativeBulletinDelete(handle: Long, postId: String): Boolean
    external fun nativeBulletinDefaultAudience(handle: Long, audienceJson: String): Boolean
    external fun nativeBulletinClaims(handle: Long, claimsJson: String): Boolean
    external fun nativeBulletinList(handle: Long, address: String, before: Long, limit: Int): Boolean
    external fun nativeBulletinHome(handle: Long): Boolean
    external fun nativeBulletinFetchMedia(handle: Long, address: String, mediaId: String, outPath: String): Boolean
    // Comments JNI.
    external fun nativePostRead(handle: Long, address: String, postId: String, nick: String?): Boolean
    external fun nativePostComment(handle: Long, postId: String, text: String): Boolean
    external fun nativePostEditComment(handle: Long, postId: String, commentId: String, text: String): Boolean
    external fun nativePostDeleteComment(handle: Long, postId: String, commentId: String): Boolean
    external fun nativeProfileActive(handle: Long, active: Boolean): Boolean
    external fun nativeProfileSet(handle: Long, specJson: String): Boolean
    external fun nativeProfileGet(handle: Long, address: String): Boolean
    /**
     * Takes no handle, so it can be called before start.
     */
    external fun nativeVideoTier(): String?

    external fun nativeSendLife(handle: Long, address: String, body: String, lifeJson: String): String?

    // Room video JNI.
    external fun nativeRoomVideoPush(handle: Long, data: ByteArray, len: Int, keyframe: Boolean): Boolean
    external fun nativeRoomVideoPull(handle: Long, data: ByteArray, len: Int, meta: IntArray): String?

    external fun nativeRoomCamera(handle: Long, on: Boolean): Boolean

    /**
     * Runs when QRMBridge is first loaded, before any native call. If the qrm library is missing,
     * class initialisation fails.
     */
    companion object {
        init {
            System.loadLibrary("qrm")
        }
    }
}

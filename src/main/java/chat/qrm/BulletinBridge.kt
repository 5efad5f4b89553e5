/*
 * Holds Compose-observable state for posts, profiles, photo walls, comments, reactions and media
 * downloads, and turns UI requests into native calls on the bridge handle. Each request first
 * reads bridge.handle() and does nothing when the handle is 0, returning false where it returns a
 * Boolean. Results arrive later as JSON strings passed to apply, which routes them by "type" into
 * the state maps and forwards post-room events to applyRoomEvent. Successful post writes call
 * refreshMine, and several events call refreshMine or refreshWall, so a later home event rebuilds
 * mine or myWall as a whole instead of patching them. Media flows from fetch through progress
 * events to a bulletin_media event, which checks the SHA-256 before adding the file to files.
 */
package chat.qrm

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Compose-observable state for bulletin posts, profiles and photo walls. Requests go to the
 * engine through [QRMBridge]; results come back as JSON events through [apply] and
 * [applyRoomEvent].
 */
class BulletinBridge(context: Context, private val bridge: QRMBridge) {

    /**
     * The application context is used only for cacheDir in cachePath.
     */
    private val app = context.applicationContext

    /** My own posts, newest first. */
    val mine = mutableStateListOf<Post>()

    /**
     * Set only from a bulletin_home event, which sets it to null when that event has no profile
     * object; setDemo also clears it.
     */
    var myProfile by mutableStateOf<Profile?>(null)
        private set

    /** Whether the engine reports my profile pin as indexed on the map. */
    var onMap by mutableStateOf(false)
        private set

    /** Why the last index attempt failed, or null. */
    var mapProblem by mutableStateOf<String?>(null)
        private set

    /** The audience new posts start from. */
    var defaultAudience by mutableStateOf(Audience.BuddiesOnly)
        private set

    /** My own address. */
    var myAddress: String = ""

    /** Lists by author address. */
    val posts = mutableStateMapOf<String, List<Post>>()

    /** Profiles by address. */
    val profiles = mutableStateMapOf<String, Profile>()

    /** Load state by author address. */
    val state = mutableStateMapOf<String, Load>()

    /** Photo walls by owning address. */
    val walls = mutableStateMapOf<String, List<WallPhoto>>()

    /** My own wall. */
    val myWall = mutableStateListOf<WallPhoto>()

    /**
     * Directory the engine reports for my own media. bulletin_home replaces it, with null when the
     * key is missing or empty, while wall_home overwrites it only with a non-empty value; file
     * looks here for media whose author equals myAddress.
     */
    private var myMediaDir: String? = null

    /** Verified files, by media id. */
    val files = mutableStateMapOf<String, File>()

    /** Download progress by media id, 0f–1f, fed by the event pump. */
    val progress = mutableStateMapOf<String, Float>()

    /**
     * Media ids with a download in flight. fetch adds an id, and a bulletin_media event or a
     * native call that returns false removes it; it is a plain set, so the UI does not observe it.
     */
    private val pulling = LinkedHashSet<String>()

    /** The last problem to show; null when there is none. */
    var problem by mutableStateOf<String?>(null)

    /** Comments by post id, newest last. */
    val comments = mutableStateMapOf<String, List<Comment>>()

    /** Reaction tallies by post id. */
    val reactions = mutableStateMapOf<String, List<ReactionCount>>()

    /**
     * Per-author listing status kept in state: list sets Loading, then bulletin_listing gives
     * Ready, bulletin_refused gives Refused, and bulletin_failed or a false native return gives
     * Failed.
     */
    sealed class Load {
        object Loading : Load()
        object Ready : Load()
        data class Failed(val reason: String) : Load()
        data class Refused(val reason: String) : Load()
    }

    // --- requests -------------------------------------------------------------------------

    fun refreshMine() {
        // Every request repeats this handle check: with a 0 handle no engine call is made.
        bridge.handle().takeIf { it != 0L }?.let { bridge.nativeBulletinHome(it) }
    }

    fun refreshWall() {
        bridge.handle().takeIf { it != 0L }?.let { bridge.nativeWallHome(it) }
    }

    fun post(spec: PostSpec): Boolean {
        val h = bridge.handle().takeIf { it != 0L } ?: return false
        // Returns whether the engine accepted the request; on true, refreshMine asks for a fresh
        // bulletin_home event that rebuilds mine.
        val ok = bridge.nativeBulletinPost(h, spec.toJson())
        if (ok) refreshMine()
        return ok
    }

    fun edit(
        id: String,
        text: String?,
        tribes: List<String>?,
        audience: Audience?,
    ): Boolean {
        val h = bridge.handle().takeIf { it != 0L } ?: return false
        // Null text, tribes or audience are passed to the engine as null; non-null tribes become a
        // JSON array string and a non-null audience its specs JSON.
        val ok = bridge.nativeBulletinEdit(
            h, id, text,
            tribes?.let { JSONArray(it).toString() },
            audience?.specsJson(),
        )
        if (ok) refreshMine()
        return ok
    }

    fun delete(id: String): Boolean {
        val h = bridge.handle().takeIf { it != 0L } ?: return false
        val ok = bridge.nativeBulletinDelete(h, id)
        if (ok) refreshMine()
        return ok
    }

    /** Asks the engine for an author's posts; the result arrives as an event. */
    fun list(address: String) {
        val h = bridge.handle().takeIf { it != 0L } ?: return
        state[address] = Load.Loading
        // The engine answers later with a bulletin_listing, bulletin_refused or bulletin_failed
        // event for this author; a false return here marks the load Failed at once with an empty
        // reason.
        if (!bridge.nativeBulletinList(h, address, 0L, 50)) {
            state[address] = Load.Failed("")
        }
    }

    fun profile(address: String) {
        bridge.handle().takeIf { it != 0L }?.let { bridge.nativeProfileGet(it, address) }
    }

    fun defaultAudience(audience: Audience) {
        // The local value changes even with a 0 handle, so the UI shows the choice although the
        // engine is never told.
        defaultAudience = audience
        bridge.handle().takeIf { it != 0L }?.let {
            bridge.nativeBulletinDefaultAudience(it, audience.specsJson())
        }
    }

    /** Tells the engine which tribes I claim. */
    fun setClaims(tribes: List<String>) {
        bridge.handle().takeIf { it != 0L }?.let {
            bridge.nativeBulletinClaims(it, JSONArray(tribes).toString())
        }
    }

    fun setProfile(spec: ProfileSpec) {
        val h = bridge.handle().takeIf { it != 0L } ?: return
        // Turning the map pin off clears onMap and mapProblem at once instead of waiting for a
        // profile_indexed event; a later profile_set event triggers refreshMine.
        if (!spec.showOnMap) { onMap = false; mapProblem = null }
        bridge.nativeProfileSet(h, spec.toJson())
    }

    fun setActive(active: Boolean) {
        val h = bridge.handle().takeIf { it != 0L } ?: return
        // Going inactive clears onMap at once, while going active leaves it for a profile_indexed
        // event to set.
        if (!active) onMap = false
        bridge.nativeProfileActive(h, active)
    }

    // --- the wall -------------------------------------------------------------------------

    fun addWallPhoto(spec: WallPhotoSpec): Boolean {
        val h = bridge.handle().takeIf { it != 0L } ?: return false
        // Wall writes do not refresh myWall themselves; the wall_photo, wall_ordered and
        // wall_removed events each call refreshWall, which leads to a wall_home event.
        return bridge.nativeWallAdd(h, spec.toJson())
    }

    fun setWallPhoto(id: String, audience: Audience?, caption: String?): Boolean {
        val h = bridge.handle().takeIf { it != 0L } ?: return false
        return bridge.nativeWallSet(h, id, audience?.specsJson(), caption)
    }

    fun removeWallPhoto(id: String): Boolean {
        val h = bridge.handle().takeIf { it != 0L } ?: return false
        return bridge.nativeWallRemove(h, id)
    }

    fun orderWall(ids: List<String>): Boolean {
        val h = bridge.handle().takeIf { it != 0L } ?: return false
        return bridge.nativeWallOrder(h, JSONArray(ids).toString())
    }

    fun wall(address: String) {
        bridge.handle().takeIf { it != 0L }?.let { bridge.nativeWallGet(it, address) }
    }

    fun read(post: Post, nick: String): Boolean {
        val h = bridge.handle().takeIf { it != 0L } ?: return false
        return bridge.nativePostRead(h, post.author, post.id, nick)
    }

    // --- comments and reactions -----------------------------------------------------------

    fun comment(postId: String, text: String): Boolean {
        // New comments come back as room events, which apply routes to applyRoomEvent to update
        // comments.
        val h = bridge.handle().takeIf { it != 0L } ?: return false
        return bridge.nativePostComment(h, postId, text)
    }

    fun editComment(postId: String, commentId: String, text: String): Boolean {
        val h = bridge.handle().takeIf { it != 0L } ?: return false
        return bridge.nativePostEditComment(h, postId, commentId, text)
    }

    fun deleteComment(postId: String, commentId: String): Boolean {
        val h = bridge.handle().takeIf { it != 0L } ?: return false
        return bridge.nativePostDeleteComment(h, postId, commentId)
    }

    fun react(kind: String): Boolean {
        val h = bridge.handle().takeIf { it != 0L } ?: return false
        // Takes no post id; tallies change only when a room_reaction or room_gift event carrying a
        // post_id reaches applyRoomEvent.
        return bridge.nativeRoomReact(h, kind)
    }

    /** The verified local file for [media], or null if it is not available yet. */
    fun file(media: MediaRef, author: String): File? {
        // Lookup order is the verified files map, then my media dir for my own posts (not
        // hash-checked), then the cache file, which must pass verify before it is stored in files.
        // For example, a cached file whose digest differs gives null and stays on disk.
        files[media.id]?.let { return it }
        // My own media may already be in the engine's media dir.
        if (author == myAddress) {
            myMediaDir?.let { d -> File(d, media.id).takeIf(File::exists)?.let { return it } }
        }
        // Cached files are re-verified before use.
        cachePath(media).takeIf(File::exists)?.let { f ->
            if (verify(f, media.sha256)) { files[media.id] = f; return f }
        }
        return null
    }

    /** Asks the engine to download [media] from [author] into the cache. */
    fun fetch(media: MediaRef, author: String) {
        val h = bridge.handle().takeIf { it != 0L } ?: return
        // A second call for an id still in pulling, or for media already available, does nothing,
        // so repeated UI requests do not start duplicate downloads.
        if (media.id in pulling || file(media, author) != null) return
        pulling += media.id
        progress[media.id] = 0f
        // mkdirs creates the qrm-media folder before the engine writes there; if the native call
        // returns false, the id is dropped from pulling and progress so a later fetch can retry.
        val dest = cachePath(media).apply { parentFile?.mkdirs() }
        if (!bridge.nativeBulletinFetchMedia(h, author, media.id, dest.absolutePath)) {
            pulling -= media.id
            progress.remove(media.id)
        }
    }

    /**
     * Names the cache file by id, the first 16 characters of the hash and an extension chosen by
     * kind: id "a1" with a hash starting "0123456789abcdef" for a video gives
     * qrm-media/a1-0123456789abcdef.mov.
     */
    private fun cachePath(media: MediaRef) = File(
        File(app.cacheDir, "qrm-media"),
        "${media.id}-${media.sha256.take(16)}.${if (media.kind == MediaKind.Video) "mov" else "img"}",
    )

    /** True when [file]'s SHA-256 matches [sha256]; false on any error. */
    private fun verify(file: File, sha256: String): Boolean = runCatching {
        // Hashes the file in 1 MiB chunks, so large videos are never held whole in memory; a read
        // result of 0 or -1 ends the loop.
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(1 shl 20)
            while (true) { val n = ins.read(buf); if (n <= 0) break; md.update(buf, 0, n) }
        }
        // Compares lowercase hex, so an uppercase expected hash still matches; any exception, such
        // as a missing file, gives false.
        md.digest().joinToString("") { "%02x".format(it) } == sha256.lowercase()
    }.getOrDefault(false)

    /**
     * Treats a missing key and an empty value alike, returning null for both.
     */
    private fun JSONObject.nonEmpty(key: String) = optString(key).takeIf { it.isNotEmpty() }

    /**
     * A missing array gives an empty list; getJSONObject throws if an element is not an object,
     * and apply does not catch that.
     */
    private fun parsePosts(v: JSONObject, key: String) =
        v.optJSONArray(key)
            ?.let { a -> List(a.length()) { Post.from(a.getJSONObject(it)) } }
            ?: emptyList()

    private fun JSONArray.parseWallPhotos() =
        List(length()) { WallPhoto.from(getJSONObject(it)) }

    /** Applies one engine event, given as JSON. */
    fun apply(raw: String) {
        // Unparseable JSON is dropped without notice, and a type not listed below falls through
        // the when with no effect.
        val v = runCatching { JSONObject(raw) }.getOrNull() ?: return
        when (v.optString("type")) {
            "bulletin_home" -> {
                mine.clear()
                // mine is rebuilt as a whole, newest first by sortKey.
                mine += parsePosts(v, "posts").sortedByDescending(Post::sortKey)
                myMediaDir = v.nonEmpty("media_dir")
                // A missing default_audience object keeps the current value.
                defaultAudience = v.optJSONObject("default_audience")
                    ?.let { Audience.from(it) } ?: defaultAudience
                myProfile = v.optJSONObject("profile")?.let { Profile.from(it) }
            }
            "bulletin_listing" -> {
                // Events without an author are ignored; otherwise that author's list is replaced
                // and marked Ready.
                val who = v.nonEmpty("author") ?: return
                posts[who] = parsePosts(v, "posts").sortedByDescending(Post::sortKey)
                state[who] = Load.Ready
            }
            "bulletin_refused" ->
                v.nonEmpty("author")?.let { state[it] = Load.Refused(v.optString("reason")) }
            "bulletin_failed" ->
                v.nonEmpty("author")?.let { state[it] = Load.Failed(v.optString("reason")) }

            "wall_home" -> {
                myWall.clear()
                // Photos sort by position, and addedUnixMs breaks ties.
                myWall += v.optJSONArray("photos")?.parseWallPhotos().orEmpty()
                    .sortedWith(compareBy(WallPhoto::position, WallPhoto::addedUnixMs))
                v.nonEmpty("media_dir")?.let { myMediaDir = it }
            }
            "wall_fetched" -> {
                val who = v.nonEmpty("address") ?: return
                // A missing photos array stores an empty wall for that address rather than
                // removing the entry.
                walls[who] = (v.optJSONArray("photos") ?: JSONArray()).parseWallPhotos()
                    .sortedWith(compareBy(WallPhoto::position, WallPhoto::addedUnixMs))
            }
            "wall_photo", "wall_ordered", "wall_removed" ->
                refreshWall()

            "profile_indexed" ->
                if (!v.optBoolean("sharing")) {
                    onMap = false
                    mapProblem = null
                } else {
                    // With sharing true, ok sets both fields: ok false with no reason gives onMap
                    // false and the fallback message. With sharing false, both fields are cleared
                    // whatever ok says.
                    onMap = v.optBoolean("ok")
                    mapProblem = if (v.optBoolean("ok")) null
                        else v.nonEmpty("reason") ?: "No index node is carrying your map pin. The reason is unknown."
                }
            "profile_fetched" -> {
                val who = v.nonEmpty("address") ?: return
                val p = v.optJSONObject("profile")
                // A fetched event without a profile object removes any stored profile for that
                // address.
                if (p != null) profiles[who] = Profile.from(p) else profiles.remove(who)
            }
            "profile_set" -> refreshMine()

            "bulletin_progress" -> {
                val id = v.nonEmpty("media_id") ?: return
                val total = v.optLong("total")
                // Progress updates only when total is positive, so a zero total never divides; the
                // ratio is clamped, so an offset of 1500 with a total of 1000 shows 1f.
                if (total > 0) progress[id] =
                    (v.optLong("offset").toFloat() / total).coerceIn(0f, 1f)
            }
            "bulletin_media" -> {
                val id = v.nonEmpty("media_id") ?: return
                val path = v.nonEmpty("path") ?: return
                // The id leaves pulling and progress before the check, so after a failed check
                // fetch can try again.
                pulling -= id
                progress.remove(id)
                val file = File(path)
                val sha = v.nonEmpty("sha256")
                // A file with no hash or a mismatched hash is deleted and never enters files.
                if (sha != null && verify(file, sha)) files[id] = file else file.delete()
            }
            "bulletin_posted" -> refreshMine()
            "bulletin_deleted" -> refreshMine()
            // Post rooms carry their post id; these events fill comments and reactions.
            "room_chat", "room_gift", "room_reaction", "room_chat_edited", "room_chat_deleted" ->
                v.nonEmpty("post_id")?.let { applyRoomEvent(it, raw) }
        }
    }

    /** Applies a room event for the post [postId]. */
    fun applyRoomEvent(postId: String, raw: String) {
        // Parses the raw JSON again; apply passes the same raw string after taking post_id from
        // it.
        val v = runCatching { JSONObject(raw) }.getOrNull() ?: return
        when (v.optString("type")) {
            // A new chat message replaces any earlier copy with the same id.
            "room_chat" -> {
                val c = Comment(
                    v.optString("id"), v.optString("from"), v.optString("nick"), v.optString("text"),
                    v.optLong("sent_unix_ms"), v.optLong("modified_unix_ms"),
                )
                val cur = comments[postId].orEmpty()
                // Dropping any copy with the same id before appending keeps ids unique, and the
                // re-sent comment moves to the end.
                comments[postId] = cur.filter { it.id != c.id } + c
            }
            // Gifts and reactions both bump the tally for their kind.
            "room_gift", "room_reaction" -> {
                // An empty or missing kind returns from the function without touching the tallies.
                val kind = v.optString("kind").ifEmpty { return }
                val cur = reactions[postId].orEmpty()
                val hit = cur.firstOrNull { it.kind == kind }
                // The first sighting of a kind appends a count of 1 and later ones add 1, so two
                // "heart" reactions give a count of 2.
                reactions[postId] = if (hit == null) cur + ReactionCount(kind, 1)
                else cur.map { if (it.kind == kind) it.copy(count = it.count + 1) else it }
            }
            "room_chat_edited" -> {
                val id = v.optString("id"); val t = v.optString("text")
                val cur = comments[postId].orEmpty()
                // An edit for an unknown id changes nothing; modifiedUnixMs becomes 0 if the event
                // lacks that key.
                comments[postId] = cur.map { if (it.id == id) it.copy(text = t, modifiedUnixMs = v.optLong("modified_unix_ms")) else it }
            }
            "room_chat_deleted" -> {
                val id = v.optString("id")
                val cur = comments[postId].orEmpty()
                comments[postId] = cur.filter { it.id != id }
            }
            else -> {}
        }
    }

    /** Clears my own state; with [on], switches to a placeholder demo address. */
    fun setDemo(on: Boolean) {
        // Only my posts, my wall, verified files, profiles and myProfile are cleared; posts,
        // walls, comments, reactions, state and progress keep their contents.
        mine.clear()
        myWall.clear()
        files.clear()
        profiles.clear()
        myProfile = null
        // With on false, myAddress is left as it was.
        if (on) myAddress = "qrm://12D3KooWDemoLocalDeviceAddressNotARealKeyPair00"
    }
}

package chat.qrm

import org.json.JSONArray
import org.json.JSONObject

data class Post(
    val id: String,
    val author: String,
    val createdUnixMs: Long,
    val text: String,
    val media: List<MediaRef> = emptyList(),
    val audience: Audience = Audience.BuddiesOnly,
    val modifiedUnixMs: Long = 0,
    val tribes: List<String> = emptyList(),
    val cell: String? = null,
    val kind: PostKind = PostKind.Post,
) {
    /** When this post sorts in the feed - its last edit if it has one, else when it was made. */
    val sortKey: Long get() = maxOf(modifiedUnixMs, createdUnixMs)

    /** True when the post has been edited since it was first made. */
    val wasEdited: Boolean get() = modifiedUnixMs > createdUnixMs

    val isWasHere: Boolean get() = kind == PostKind.WasHere

    /**
     * Plain concatenation: author "a" and id "7" give "a?room=7".
     */
    val joinLine: String get() = "$author?room=$id"

    companion object {
        /** Accepts a bare post or a wire envelope whose payload is under "post". */
        fun from(json: JSONObject): Post {
            val doc = json.optJSONObject("post") ?: json
            // A missing media array parses as no media; an element that isn't an object makes
            // getJSONObject throw.
            val mediaJson = doc.optJSONArray("media") ?: JSONArray()
            val tribesJson = doc.optJSONArray("tribes") ?: JSONArray()
            // Missing fields don't fail: strings default to empty and times to zero, so a
            // createdUnixMs of 0 means it was absent.
            return Post(
                id = doc.optString("id"),
                author = doc.optString("author"),
                createdUnixMs = doc.optLong("created_unix_ms"),
                text = doc.optString("text"),
                media = (0 until mediaJson.length()).map { MediaRef.from(mediaJson.getJSONObject(it)) },
                audience = Audience.from(doc.optJSONObject("audience")),
                modifiedUnixMs = doc.optLong("updated_unix_ms"), // missing on the wire = never edited
                tribes = (0 until tribesJson.length()).map { tribesJson.getString(it) },
                cell = doc.optString("cell").ifEmpty { null },
                kind = PostKind.from(doc.optString("kind")),
            )
        }
    }
}

package chat.qrm

import org.json.JSONObject

data class Comment(
    val id: String,
    val from: String,
    val nick: String,
    val text: String,
    val createdUnixMs: Long,
    val modifiedUnixMs: Long = 0,
) {
    /**
     * Only a strictly later edit time counts. An unedited comment keeps the default 0, and equal
     * timestamps also read as unedited.
     */
    val wasEdited: Boolean get() = modifiedUnixMs > createdUnixMs

    /** Editing is the comment author's right alone — not the post author's. */
    fun editableBy(who: String) = from == who

    /** Either the comment's author or the post's author may delete it. */
    fun deletableBy(who: String, postAuthor: String) = from == who || postAuthor == who

    companion object {
        /**
         * Missing fields become empty strings or 0, so a record without modified_unix_ms reads as
         * unedited.
         */
        fun from(json: JSONObject): Comment = Comment(
            id = json.optString("id"),
            from = json.optString("from"),
            nick = json.optString("nick"),
            text = json.optString("text"),
            createdUnixMs = json.optLong("created_unix_ms"),
            modifiedUnixMs = json.optLong("modified_unix_ms"),
        )
    }
}

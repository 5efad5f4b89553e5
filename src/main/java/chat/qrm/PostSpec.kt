/*
 * Holds the fields of a new post and serialises them to a JSON string, with each media entry built
 * by its own toJson.
 */
package chat.qrm

import org.json.JSONArray
import org.json.JSONObject

data class PostSpec(
    val text: String = "",
    val media: List<MediaSpec> = emptyList(),
    val audience: Audience? = null,
    val tribes: List<String> = emptyList(),
    val at: DoubleArray? = null,
    val kind: PostKind = PostKind.Post,
) {
    /** Serialise to a JSON string. */
    fun toJson(): String {
        val o = JSONObject().apply {
            put("text", text)
            put("media", JSONArray().also { arr -> media.forEach { arr.put(it.toJson()) } })
            // Left out entirely when no audience is set.
            audience?.let { put("audience", JSONArray(it.specs)) }
            put("tribes", JSONArray(tribes))
            // Written only when non-null, as the first two values; an array shorter than two
            // throws.
            at?.let { put("at", JSONArray().put(it[0]).put(it[1])) }
            put("kind", kind.wire)
        }
        return o.toString()
    }
}

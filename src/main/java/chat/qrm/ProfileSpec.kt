/*
 * Holds the fields of a profile to publish and turns them into a JSON object string with
 * snake_case keys, where the nullable country and at are written only when they are set.
 */
package chat.qrm

import org.json.JSONArray
import org.json.JSONObject

/** The structured form of a profile to publish. */
data class ProfileSpec(
    val name: String,
    val tribes: List<String>,
    val showOnMap: Boolean,
    val precision: Precision,
    val country: String?,
    val at: DoubleArray?,
    val audience: Audience,
    val index: List<String>,
    val mentionable: Boolean = false,
    val discoverable: Boolean = false,
) {
    /** Serialize this spec to a JSON object string. */
    fun toJson(): String = JSONObject().apply {
        put("name", name)
        put("tribes", JSONArray(tribes))
        put("show_on_map", showOnMap)
        put("precision", precision.wire)
        country?.let { put("country", it) }
        // Only the first two values of at are written, as a two-element array.
        at?.let { put("at", JSONArray().put(it[0]).put(it[1])) }
        put("audience", JSONArray(audience.specs))
        put("index", JSONArray(index))
        put("mentionable", mentionable)
        put("discoverable", discoverable)
    }.toString()
}

/*
 * Holds one wall photo and rebuilds it from JSON through a companion parser that tolerates missing
 * fields.
 */
package chat.qrm

import org.json.JSONException
import org.json.JSONObject

/** One photo on the wall — a media reference plus the photo's own
 *  audience. */
data class WallPhoto(
    val id: String,
    val owner: String,
    val media: MediaRef,
    val audience: Audience = Audience.BuddiesOnly,
    val caption: String = "",
    val position: Int = 0,
    val addedUnixMs: Long = 0,
) {
    companion object {
        @Throws(JSONException::class)
        fun from(json: JSONObject): WallPhoto {
            // A nested "photo" object wins; otherwise the object itself is read as the photo, so
            // wrapped and bare forms parse alike.
            val p = json.optJSONObject("photo") ?: json
            // Absent strings become empty and numbers zero; missing media parses from an empty
            // object.
            return WallPhoto(
                id = p.optString("id"), owner = p.optString("owner"),
                media = MediaRef.from(p.optJSONObject("media") ?: JSONObject()),
                audience = Audience.from(p.optJSONObject("audience")),
                caption = p.optString("caption"),
                position = p.optInt("position"),
                addedUnixMs = p.optLong("added_unix_ms"),
            )
        }
    }
}

/*
 * Describes a wall photo and renders it as a JSON object string.
 */
package chat.qrm

import org.json.JSONArray
import org.json.JSONObject

/** One photo to post on the wall. */
data class WallPhotoSpec(val path: String, val nsfw: Boolean, val caption: String, val audience: Audience) {
    /**
     * The audience becomes a JSON array built from its specs.
     */
    fun toJson(): String = JSONObject()
        .put("path", path)
        .put("nsfw", nsfw)
        .put("caption", caption)
        .put("audience", JSONArray(audience.specs))
        .toString()
}

/*
 * Builds a media reference from JSON with org.json opt getters, so missing fields take defaults
 * instead of throwing.
 */
package chat.qrm

import org.json.JSONObject

/** A media reference, read from its JSON form. */
data class MediaRef(
    val id: String,
    val kind: MediaKind,
    val bytes: Long,
    val mime: String,
    val sha256: String,
    val nsfw: Boolean = false,
) {
    companion object {
        /**
         * Example: {"id":"a"} gives kind Photo, bytes 0, empty mime and sha256, and nsfw false.
         */
        fun from(json: JSONObject) = MediaRef(
            id = json.optString("id"),
            kind = MediaKind.from(json.optString("kind")),
            bytes = json.optLong("bytes"),
            mime = json.optString("mime"),
            sha256 = json.optString("sha256"),
            nsfw = json.optBoolean("nsfw", false),
        )
    }
}

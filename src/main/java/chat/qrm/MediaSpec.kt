package chat.qrm

import org.json.JSONObject

/** A media attachment given by its file path, kind and NSFW mark. */
data class MediaSpec(val path: String, val kind: MediaKind, val nsfw: Boolean) {
    /**
     * kind is written as its wire string, which MediaKind.from reads back.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("path", path).put("kind", kind.wire).put("nsfw", nsfw)
}

package chat.qrm

import org.json.JSONObject

/**
 * Room-wide video tier settings, updated from the native layer.
 */
object RoomVideoTier {
    var width: Int = 854          // 480p default
    var height: Int = 480
    var fps: Int = 24
    var bitrate: Int = 500_000
    var keyframeEveryMs: Int = 2000
    var maxTiles: Int = 6
    var maxFrameBytes: Int = 256 * 1024

    val aspect: Pair<Int, Int> get() = width to height

    /** Parses the JSON output of QRMBridge.nativeVideoTier and
     *  adopts it; if the call or the parsing fails, the current
     *  values are kept. */
    fun adopt(bridge: QRMBridge) {
        val j = runCatching {
            // runCatching is inline, so this return exits adopt itself when the native call yields
            // null.
            val raw = bridge.nativeVideoTier() ?: return
            JSONObject(raw)
        }.getOrNull() ?: return
        // A missing or non-numeric key keeps that field's current value, so partial JSON updates
        // only the keys it carries.
        width = j.optInt("width", width)
        height = j.optInt("height", height)
        fps = j.optInt("fps", fps)
        bitrate = j.optInt("bitrate", bitrate)
        keyframeEveryMs = j.optInt("keyframe_every_ms", keyframeEveryMs)
        maxTiles = j.optInt("max_tiles", maxTiles)
        maxFrameBytes = j.optInt("max_frame_bytes", maxFrameBytes)
    }
}

package chat.qrm

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.view.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Encodes the local camera into H.264 and pushes each access unit through the
 * native bridge.
 *
 * The MediaCodec *input* is an opaque [Surface], so the codec receives frames
 * directly and no raw pixel bytes are handled here.
 */
class RoomVideoEncoder(private val bridge: QRMBridge) {

    private var codec: MediaCodec? = null

    /** The camera renders here. Ready once [start] returns true. */
    var input: Surface? = null
        private set

    private val running = AtomicBoolean(false)
    private val pending = AtomicBoolean(false)

    var problem by mutableStateOf<String?>(null)
        private set

    /**
     * Configure + start the encoder at the room's video tier. Returns true when
     * [input] is ready to bind a camera to, or when it is already running.
     */
    fun start(): Boolean {
        if (running.get()) return true
        return try {
            val format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, RoomVideoTier.width, RoomVideoTier.height
            ).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, RoomVideoTier.bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, RoomVideoTier.fps)
                // The tier gives milliseconds but the key takes seconds, so 2000 ms becomes an
                // interval of 2.0.
                setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, RoomVideoTier.keyframeEveryMs / 1000f)
                // Baseline profile.
                setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                setInteger(
                    MediaFormat.KEY_BITRATE_MODE,
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
                )
            }
            val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            // The codec is stored before running is set and the drain thread starts, because the
            // loop exits as soon as it finds no codec; stored at once, so that stop() releases it
            // when configure or start throws.
            codec = enc
            enc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // The input surface must be created after configure and before start, as MediaCodec
            // requires.
            input = enc.createInputSurface()
            enc.start()
            running.set(true)
            drain()
            true
        } catch (t: Throwable) {
            problem = "The camera feed could not start."
            false
        }
    }

    /** Ask for a fresh IDR on the next drained frame. */
    fun requestKeyframe() { pending.set(true) }

    private fun drain(): Thread = thread(name = "qrm-video-encode", isDaemon = true) {
        val info = MediaCodec.BufferInfo()
        while (running.get()) {
            val enc = codec ?: break
            // getAndSet clears the flag, so several requests between frames cause one sync-frame
            // request.
            if (pending.getAndSet(false)) {
                // Best-effort forced keyframe; harmless if the codec ignores it.
                try {
                    val p = Bundle()
                    p.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                    enc.setParameters(p)
                } catch (_: Throwable) {}
            }
            // The timeout is 10,000 µs (10 ms). A failed dequeue is treated like a try-again.
            val idx = try { enc.dequeueOutputBuffer(info, 10_000) } catch (_: Throwable) { -1 }
            // Negative indices are not buffers, so there is nothing to release here.
            if (idx < 0) {
                // INFO_OUTPUT_FORMAT_CHANGED / TRY_AGAIN — nothing to push.
                continue
            }
            val buf: ByteBuffer? = try { enc.getOutputBuffer(idx) } catch (_: Throwable) { null }
            if (buf != null && info.size > 0) {
                // Narrow the buffer to the valid bytes before copying them out.
                buf.position(info.offset)
                buf.limit(info.offset + info.size)
                val au = ByteArray(info.size)
                buf.get(au)
                // Codec-config buffers are also pushed as key, so they travel alongside the
                // keyframes.
                val key = (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ||
                    (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                // With no native handle (0) the unit is dropped, but the buffer is still returned
                // below.
                bridge.handle().takeIf { it != 0L }?.let { h ->
                    bridge.nativeRoomVideoPush(h, au, au.size, key)
                }
            }
            // Every dequeued buffer goes back to the codec, whether or not it was pushed.
            try { enc.releaseOutputBuffer(idx, false) } catch (_: Throwable) {}
            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
        }
    }

    fun stop() {
        // Cleared first so the drain loop stops before the codec is released.
        running.set(false)
        try {
            codec?.let {
                try { it.stop() } catch (_: Throwable) {}
                try { it.release() } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {}
        codec = null
        input?.release()
        input = null
    }
}

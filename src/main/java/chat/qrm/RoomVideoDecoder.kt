package chat.qrm

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface

/**
 * Decodes one sender's H.264 access units straight onto [surface], the mirror of
 * [RoomVideoEncoder]. A decoder that cannot start drops what it is fed.
 */
class RoomVideoDecoder(private val surface: Surface) {

    private var codec: MediaCodec? = null
    private val info = MediaCodec.BufferInfo()

    fun start() {
        codec = try {
            val format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, RoomVideoTier.width, RoomVideoTier.height
            )
            MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                configure(format, surface, null, 0)
                start()
            }
        } catch (_: Throwable) {
            null
        }
    }

    /** Queue one access unit and render whatever the codec has finished. */
    fun feed(unit: ByteArray, key: Boolean) {
        val dec = codec ?: return
        try {
            val idx = dec.dequeueInputBuffer(10_000)
            if (idx >= 0) {
                dec.getInputBuffer(idx)?.apply { clear(); put(unit) }
                val flags = if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                dec.queueInputBuffer(idx, 0, unit.size, System.nanoTime() / 1000, flags)
            }
            var out = dec.dequeueOutputBuffer(info, 0)
            while (out != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (out >= 0) dec.releaseOutputBuffer(out, true)
                out = dec.dequeueOutputBuffer(info, 0)
            }
        } catch (_: Throwable) {}
    }

    fun stop() {
        codec?.let {
            try { it.stop() } catch (_: Throwable) {}
            try { it.release() } catch (_: Throwable) {}
        }
        codec = null
    }
}

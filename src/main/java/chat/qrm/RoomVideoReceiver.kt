package chat.qrm

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Pulls access units through the native bridge and fans each sender to its
 * own [RoomVideoDecoder]. A single worker thread polls for incoming media;
 * `sources` lists every sender seen so far.
 */
class RoomVideoReceiver(private val bridge: QRMBridge) {

    private val running = AtomicBoolean(false)
    private var worker: Thread? = null
    private val decoders = LinkedHashMap<String, RoomVideoDecoder>()
    private val views = LinkedHashMap<String, TextureView>()

    val sources: SnapshotStateList<String> = mutableStateListOf()

    /**
     * A remote source's surface, created on first ask and reused after. The
     * source's decoder starts once its surface exists.
     */
    fun view(context: Context, source: String): TextureView =
        views.getOrPut(source) {
            TextureView(context).apply {
                isOpaque = false
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) {
                        // The buffer size is pinned to the tier dimensions whatever size the view
                        // has, and it is set again on each size change.
                        s.setDefaultBufferSize(RoomVideoTier.width, RoomVideoTier.height)
                        attach(source, Surface(s))
                    }
                    override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) {
                        s.setDefaultBufferSize(RoomVideoTier.width, RoomVideoTier.height)
                    }
                    // Returning false means the TextureView does not release the SurfaceTexture
                    // itself.
                    override fun onSurfaceTextureDestroyed(s: SurfaceTexture): Boolean = false
                    override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}
                }
            }
        }

    /**
     * Bind a decoder the instant the surface exists. Keyed on the source, so
     * a source that already has a decoder keeps it.
     */
    private fun attach(source: String, surface: Surface) {
        // One decoder per source. A second surface for the same source is ignored.
        if (decoders[source] != null) return
        val d = RoomVideoDecoder(surface)
        d.start()
        decoders[source] = d
    }

    /** Stops the source's decoder and forgets its view. */
    fun release(source: String) {
        decoders.remove(source)?.stop()
        views.remove(source)
        sources.remove(source)
    }

    fun start() {
        // getAndSet makes a repeated start a no-op.
        if (running.getAndSet(true)) return
        worker = thread(name = "qrm-video-receive", isDaemon = true) {
            val cap = RoomVideoTier.maxFrameBytes
            // One buffer is reused for every pull, so each unit is copied before it is fed.
            val buf = ByteArray(cap)
            val meta = IntArray(2)
            while (running.get()) {
                val h = bridge.handle()
                // No native handle yet, so poll again after 50 ms.
                if (h == 0L) { Thread.sleep(50); continue }
                val src = bridge.nativeRoomVideoPull(h, buf, cap, meta)
                if (src != null && meta[0] > 0) {
                    // The first unit from a sender adds it to sources, including after release has
                    // removed it.
                    if (src !in sources) sources.add(src)
                    // meta[0] is the unit length and meta[1] == 1 marks a keyframe. Units for a
                    // source without a decoder are dropped.
                    decoders[src]?.feed(buf.copyOf(meta[0]), meta[1] == 1)
                } else {
                    // Nothing pulled, so back off briefly instead of spinning.
                    Thread.sleep(5)
                }
            }
        }
    }

    fun stop() {
        running.set(false)
        worker = null
        decoders.values.forEach { it.stop() }
        decoders.clear()
        views.clear()
        sources.clear()
    }
}

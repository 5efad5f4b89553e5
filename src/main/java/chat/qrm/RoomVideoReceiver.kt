package chat.qrm

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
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
     * source's decoder starts once its surface exists. A view still held by a
     * cell that is leaving is taken from it, so the cell that asks can hold it.
     */
    fun view(context: Context, source: String): TextureView =
        views.getOrPut(source) {
            TextureView(context).apply {
                isOpaque = false
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    private var surface: Surface? = null
                    override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) {
                        // The buffer size is pinned to the tier dimensions whatever size the view
                        // has, and it is set again on each size change.
                        s.setDefaultBufferSize(RoomVideoTier.width, RoomVideoTier.height)
                        attach(source, Surface(s).also { surface = it })
                    }
                    override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) {
                        s.setDefaultBufferSize(RoomVideoTier.width, RoomVideoTier.height)
                    }
                    // The view left the screen: its decoder stops and its Surface goes, and
                    // returning true lets the TextureView release the SurfaceTexture. Shown again,
                    // the view brings a new one, and with it a new decoder.
                    override fun onSurfaceTextureDestroyed(s: SurfaceTexture): Boolean {
                        synchronized(decoders) { decoders.remove(source) }?.stop()
                        surface?.release()
                        return true
                    }
                    override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}
                }
            }
        }.apply { (parent as? ViewGroup)?.removeView(this) }

    /**
     * Bind a decoder the instant the surface exists. Keyed on the source, so
     * a source that already has a decoder keeps it.
     */
    private fun attach(source: String, surface: Surface) {
        // One decoder per source. A second surface for the same source is ignored.
        if (decoders[source] != null) return
        val d = RoomVideoDecoder(surface)
        d.start()
        synchronized(decoders) { decoders[source] = d }
    }

    /** Stops the source's decoder and forgets its view. */
    fun release(source: String) {
        synchronized(decoders) { decoders.remove(source) }?.stop()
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
                    // source without a decoder are dropped. The UI thread attaches and removes
                    // decoders, so each feed holds the map's lock.
                    synchronized(decoders) { decoders[src]?.feed(buf.copyOf(meta[0]), meta[1] == 1) }
                } else {
                    // Nothing pulled, so back off briefly instead of spinning.
                    Thread.sleep(5)
                }
            }
        }
    }

    fun stop() {
        running.set(false)
        // The worker is let finish its pull first, so it feeds no stopped decoder.
        worker?.join()
        worker = null
        decoders.values.forEach { it.stop() }
        decoders.clear()
        views.clear()
        sources.clear()
    }
}

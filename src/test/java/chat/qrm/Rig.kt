package chat.qrm

import android.content.ContextWrapper
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The shared test rig. Use it as the outermost rule, so that it runs before the activity starts
 * and after it ends: `@get:Rule(order = 0) val rig = RigRule()`.
 */
class RigRule : ExternalResource() {
    override fun before() = Rig.reset()
    // Stopping the client writes Compose state; idling lets Compose apply it before Robolectric
    // clears the main looper, or no later test gets idle.
    override fun after() { Rig.reset(); Rig.idle(0) }
}

object Rig {
    val peers = CopyOnWriteArrayList<Peer>()

    /** Stops every peer and the app's engine, and drops the app's singletons (they outlive a test
     *  in the one Robolectric sandbox). */
    fun reset() {
        // Every HTTP service the app names points at the local stand-in, which pushes into this test's app.
        qrm.services.Services.point(qrm.services.Services.start(ApplicationProvider.getApplicationContext()))
        peers.forEach(Peer::stop)
        (field(QrmClient::class.java, "instance").get(null) as QrmClient?)?.stop()
        field(QrmClient::class.java, "instance").set(null, null)
        field(BuddyStore::class.java, "shared").set(null, null)
        for (name in listOf("client", "token", "registered")) field(WakePush::class.java, name).set(WakePush, null)
        qrm.services.Services.registrations.clear()
        qrm.services.Services.knocks.clear()
    }

    private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    /** Runs the main looper for [ms] of its clock (the app's 200 ms poll loop runs there), giving the
     *  engine's threads a moment first. */
    fun idle(ms: Long = 200) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }
}

/**
 * A second device: its own QRMBridge on a temp files dir, started on [relay], with its room sink
 * set. [events] holds what it received (polled events and room events) and has not awaited yet.
 */
class Peer(relay: String = DEFAULT_RELAY) {
    private val dir: File = Files.createTempDirectory("qrm-peer").toFile()
    val bridge = QRMBridge(object : ContextWrapper(ApplicationProvider.getApplicationContext()) {
        override fun getFilesDir() = dir
    })
    val events = CopyOnWriteArrayList<JSONObject>()
    val address: String

    init {
        check(bridge.start(relay)) { "the peer's relay was refused" }
        address = bridge.address!!
        bridge.roomSink(object : QRMBridge.RoomSink {
            override fun onRoomEvent(json: String) { events += JSONObject(json) }
        })
        Rig.peers += this
    }

    fun drain(): List<JSONObject> = bridge.drain().map(::JSONObject).also { events += it }

    /** Waits for an event of [type] that [where] accepts, idling the main looper meanwhile; takes it
     *  out of [events]. */
    fun await(type: String, timeoutMs: Long = 5_000, where: (JSONObject) -> Boolean = { true }): JSONObject {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            drain()
            events.firstOrNull { it.optString("type") == type && where(it) }?.let { events -= it; return it }
            check(System.currentTimeMillis() < end) { "no $type event; seen: $events" }
            Rig.idle(50)
        }
    }

    fun stop() {
        bridge.stop()
        Rig.peers -= this
        dir.deleteRecursively()
    }
}

package chat.qrm

import android.Manifest
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    lateinit var client: QrmClient
    lateinit var session: RoomSession
    /**
     * Compose state, so setting or clearing a link recomposes QrmApp with the new value.
     */
    private var link by mutableStateOf<String?>(null)
    var inPip by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Alerts.createChannels(this)
        // The result callback is empty, so the permission's outcome is never read here.
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
            .launch(Manifest.permission.POST_NOTIFICATIONS)
        // client must be assigned before RoomSession is built from it, and before any lifecycle
        // callback touches either lateinit field.
        client = QrmClient.shared(applicationContext)
        val store = BuddyStore.shared(applicationContext)
        WakePush.attach(applicationContext, client)
        session = RoomSession(client)

        // A recreated activity handled its link before, so only a fresh start reads it.
        link = intent?.dataString?.takeIf { savedInstanceState == null && it.startsWith("qrm://") }
        setContent {
            QrmTheme {
                // remember keeps one lambda instance across recompositions instead of assigning a
                // new one each time.
                client.nameForAddress = remember { { address: String -> PersonName.text(address) } }
                QrmApp(client, store, session, inPip, link) { link = null }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.dataString?.takeIf { it.startsWith("qrm://") }?.let { link = it }
    }

    override fun onResume() {
        super.onResume()
        // The bulletin is active only between onResume and onPause.
        client.bulletin.setActive(true)
        session.onForeground(this, this)
        updatePip()
    }

    override fun onPause() {
        super.onPause()
        client.bulletin.setActive(false)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPip = isInPictureInPictureMode
        session.onPipChanged(isInPictureInPictureMode)
        // Entering PiP backgrounds the session; leaving it foregrounds the session again.
        if (isInPictureInPictureMode) session.onBackground() else session.onForeground(this, this)
    }

    /**
     * Push the current PiP parameters to the system; failures are ignored.
     */
    fun updatePip() {
        // runCatching discards any exception, so a failed update leaves the previous parameters in
        // place.
        runCatching { setPictureInPictureParams(session.pipParams()) }
    }
}

package chat.qrm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM entry point. The payload is not read: a message only starts the
 * client if it is not already running.
 */
class WakeService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    val app = applicationContext
    val store = BuddyStore.shared(app)
    val client = QrmClient.shared(app)
    // The payload is ignored and a running client is left alone, so repeated pushes are harmless.
    if (!client.isRunning) {
      val buddies = store.buddies.map { it.address }
      client.start(DEFAULT_RELAY, buddies)
    }
  }

  /**
   * A new token changes the fingerprint, which triggers re-registration.
   */
  override fun onNewToken(token: String) {
    WakePush.received(applicationContext, token)
  }
}

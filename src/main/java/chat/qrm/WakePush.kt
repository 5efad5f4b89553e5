package chat.qrm

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The Android half of wake-push: register this device (token + our
 * current wake slots, signed by the client) with the push worker, and
 * knock when a contact messages. All best-effort, and a no-op while
 * disabled (the default) or when no push service is available.
 *
 * Uses its own preferences file, separate from BuddyStore.
 */
object WakePush {
  private const val PREFS = "wake"
  private const val KEY_ENABLED = "enabled"
  /** Base URL that every request is sent to. */
  var API = "https://api.wake.example"

  private var client: QrmClient? = null
  private var token: String? = null
  private var registered: String? = null // wake-slot fingerprint
  /**
   * IO dispatcher because each post blocks for up to 20 s to connect plus 20 s to read.
   */
  private val scope = CoroutineScope(Dispatchers.IO)

  fun enabled(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

  fun setEnabled(context: Context, on: Boolean) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putBoolean(KEY_ENABLED, on).apply()
    client?.setWakePush(on)
    // Clearing the fingerprint makes a later re-enable register again even if nothing else
    // changed.
    if (on) refreshToken(context) else { registered = null; scope.launch { withdraw() } }
  }

  /** Wire to a live client and register if enabled. */
  fun attach(context: Context, client: QrmClient) {
    this.client = client
    if (enabled(context)) refreshToken(context)
  }

  private fun refreshToken(context: Context) {
    // Anything thrown here, such as a build without Firebase, leaves wake-push inactive instead of
    // crashing.
    try {
      FirebaseMessaging.getInstance().token
        .addOnCompleteListener { task ->
          if (task.isSuccessful) received(context, task.result) else registered = null
        }
    } catch (_: Throwable) {
      Log.i("qrm", "wake: no push service in this build")
    }
  }

  fun received(context: Context, value: String) {
    token = value
    slotsChanged(context)
  }

  /** Call when our wake-slot set may have changed. */
  fun slotsChanged(context: Context) {
    val c = client ?: return
    if (!enabled(context)) return
    val t = token ?: return
    val slots = c.wakeSlots()
    // With no slots left there is nothing to wake, so the registration is withdrawn instead.
    if (slots.isEmpty()) {
      registered = null
      scope.launch { withdraw() }
      return
    }
    // Token and slots together, e.g. token "t1" with slots ["a","b"] gives "t1,a,b", so a new
    // token or any slot change re-registers.
    val fingerprint = (listOf(t) + slots).joinToString(",")
    if (fingerprint == registered) return
    val body = c.signWakeRegistration(t) ?: return
    scope.launch {
      val code = post("/push/register", body)
      // Only remember success — a failed POST retries on the next change. Disabled meanwhile,
      // the fingerprint stays cleared, so a re-enable registers again.
      registered = if (code == 200 && enabled(context)) fingerprint else null
    }
  }

  private fun withdraw() {
    val c = client ?: return
    // With no token yet, the forget request is still signed, using "-" in its place.
    val t = token ?: "-"
    val body = c.signWakeRegistration(t) ?: return
    post("/push/forget", body)
  }

  /** Best-effort, fire-and-forget wake for a contact. */
  fun knock(address: String) {
    val c = client ?: return
    val secret = c.wakeSecret(address) ?: return
    // An empty secret is treated like no secret, and no knock is sent.
    if (secret.isEmpty()) return
    scope.launch {
      post("/push/wake", JSONObject().put("secret", secret))
    }
  }

  /**
   * Never throws: any network error or timeout gives null, which callers treat like a non-200
   * reply.
   */
  private fun post(path: String, body: JSONObject): Int? = try {
    val connection = URL("$API$path").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.connectTimeout = 20_000
    connection.readTimeout = 20_000
    connection.setRequestProperty("Content-Type", "application/json")
    try {
      connection.outputStream.use { it.write(body.toString().toByteArray()) }
      connection.responseCode
    } finally {
      connection.disconnect()
    }
  } catch (_: Throwable) {
    null
  }

  /**
   * Null or malformed JSON gives an empty list rather than an exception.
   */
  fun slotsJson(raw: String?): List<String> = try {
    val array = JSONArray(raw ?: "[]")
    (0 until array.length()).map { array.getString(it) }
  } catch (_: Throwable) {
    emptyList()
  }
}

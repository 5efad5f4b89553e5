package chat.qrm

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Local notifications for incoming 1:1 messages and for a buddy coming online.
 * Real OS-level (system tray / heads-up) notifications via NotificationCompat.
 */
object Alerts {

    /**
     * Channel ids outlive app updates. Renaming one creates a new channel and leaves the old one
     * in system settings.
     */
    private const val BUDDIES = "buddies"
    private const val MESSAGES = "messages"

    /** Increasing notification id so notifications don't replace each other. */
    private var next = 1

    /** Create the notification channels (required on Android 8+). */
    fun createChannels(context: Context) {
        // With no manager the channels are never created, and posts to them will not show on
        // Android 8+.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Re-creating an existing channel keeps its current importance. Changing these constants
        // will not affect channels that already exist.
        nm.createNotificationChannel(NotificationChannel(BUDDIES, "Buddies", NotificationManager.IMPORTANCE_DEFAULT))
        nm.createNotificationChannel(NotificationChannel(MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH))
    }

    /** A buddy came online. */
    fun buddyOnline(context: Context, name: String) =
        post(context, BUDDIES, name, "is online")

    /** A 1:1 message from a peer — [body] is the text shown. */
    fun message(context: Context, name: String, body: String) =
        post(context, MESSAGES, name, body)

    private fun post(context: Context, channel: String, title: String, text: String) {
        // Without notification permission we just stay silent.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        val n = NotificationCompat.Builder(context, channel)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        // Failures from notify, such as permission revoked after the check, are swallowed.
        runCatching {
            // The id is consumed before notify runs, so a failed post still uses up its number.
            NotificationManagerCompat.from(context).notify(next++, n)
        }
    }
}

package chat.qrm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * "Stay online in background": a foreground service whose quiet notification keeps this process,
 * and so the running client, alive and reachable while the app is not on screen.
 */
class OnlineService : Service() {
    companion object {
        private const val CHANNEL = "online"
        private const val ID = 1

        /** Start or stop staying online. */
        fun set(context: Context, on: Boolean) {
            val intent = Intent(context, OnlineService::class.java)
            if (on) context.startForegroundService(intent) else context.stopService(intent)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Low importance: the notification shows without sound or a heads-up.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Staying online", NotificationManager.IMPORTANCE_LOW)
        )
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(Copy.ONLINE)
            .setContentText("A quiet notification keeps you reachable")
            .setOngoing(true)
            .setSilent(true)
            .build()
        startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        return START_STICKY
    }
}

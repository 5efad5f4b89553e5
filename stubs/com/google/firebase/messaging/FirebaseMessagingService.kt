/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. The system delivers a push by
 * starting the service (the manifest's MESSAGING_EVENT action); the service hands it to
 * onMessageReceived as a RemoteMessage and stops.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    /** A push arrived. */
    open fun onMessageReceived(message: RemoteMessage) {}

    /** The push token changed. */
    open fun onNewToken(token: String) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        onMessageReceived(RemoteMessage())
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Google's push service, which this
 * machine cannot reach). Only what the app calls: the registration token, made here on the
 * device and handed out as a completed Task of the served play-services-tasks.
 */
package com.google.firebase.messaging

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class FirebaseMessaging private constructor() {

    /** This install's push token: random, made once per process. */
    private val value: String = ByteArray(32).also { SecureRandom().nextBytes(it) }
        .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }

    /** The token, as a Task that has already succeeded. */
    val token: Task<String> get() = Tasks.forResult(value)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        fun getInstance(): FirebaseMessaging = shared
    }
}

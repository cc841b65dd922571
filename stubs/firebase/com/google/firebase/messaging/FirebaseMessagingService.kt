/*
 * Stand-in for the Firebase Cloud Messaging service base class, not the real library. The host
 * delivers a push message by starting the service with the message's data as string extras; this
 * class hands them to onMessageReceived as a RemoteMessage and stops.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        val data = extras?.keySet()?.mapNotNull { key -> extras.getString(key)?.let { key to it } }?.toMap()
        onMessageReceived(RemoteMessage(data ?: emptyMap()))
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

/*
 * Stand-in for the Firebase Cloud Messaging client (com.google.firebase:firebase-messaging), not the
 * real library: FCM is a cloud service that commands phones and is not run here. It holds only what
 * the app calls. The registration token is made here, once per process; a topic subscription always
 * succeeds and nothing is ever pushed from outside: a message is delivered by starting the app's
 * FirebaseMessagingService with it (see FirebaseMessagingService.kt).
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val registrationToken = "standin-" + UUID.randomUUID()

    val token: Task<String>
        get() = Tasks.forResult(registrationToken)

    fun subscribeToTopic(topic: String): Task<Void> = Tasks.forResult(null)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}

/*
 * Starts an asynchronous FCM token fetch whose result reaches the passed states through
 * FcmTokenCompleteListener. This function never sets loading to true; the listener only clears it.
 */
package com.example.ricohthetacontroller

import com.google.firebase.messaging.FirebaseMessaging

fun requestFcmToken(
    fcmToken: androidx.compose.runtime.MutableState<String?>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>
) {
    FirebaseMessaging.getInstance().token
        .addOnCompleteListener(FcmTokenCompleteListener(fcmToken, errorMessage, isLoading))
}

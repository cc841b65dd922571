/*
 * Takes the outcome of an FCM token request and writes it into Compose state: the token on
 * success, an error message on failure, and loading cleared in both cases.
 */
package com.example.ricohthetacontroller

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class FcmTokenCompleteListener(
    private val fcmToken: androidx.compose.runtime.MutableState<String?>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>
) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        if (task.isSuccessful) {
            fcmToken.value = task.result
            Log.d("FCM", "Token generated: ${fcmToken.value}")
        } else {
            // Falls back to fixed text when the exception or its message is null.
            errorMessage.value = task.exception?.localizedMessage ?: "Unknown error occurred"
            Log.e("FCM", "Failed to generate token", task.exception)
        }
        // Placed outside the branches so loading ends on either outcome.
        isLoading.value = false
    }
}

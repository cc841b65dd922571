/*
 * Sends the typed code and the FCM token to the server through the activity, and routes the reply
 * into UI state via CodeValidationCallback. Input is checked in order: a blank code or a missing
 * token each stops with a toast, and no request is sent.
 */
package com.example.ricohthetacontroller

import android.content.Context
import android.widget.Toast

class ValidateCodeAction(
    private val context: Context,
    private val inputCode: androidx.compose.runtime.MutableState<String>,
    private val fcmToken: androidx.compose.runtime.MutableState<String?>,
    private val activity: MainActivity,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val isCodeValidated: androidx.compose.runtime.MutableState<Boolean>,
    private val successMessage: androidx.compose.runtime.MutableState<String>,
    private val errorMessage: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // isNotBlank rejects both empty and whitespace-only input such as "  ".
        if (inputCode.value.isNotBlank()) {
            // The token is fetched asynchronously, so it can still be null when this runs.
            fcmToken.value?.let {
                // Loading is not set to true here; the callback only clears it.
                activity.sendTokenToServer(
                    it, inputCode.value, context,
                    CodeValidationCallback(isLoading, isCodeValidated, successMessage, errorMessage)
                )
            } ?: run {
                Toast.makeText(context, "Token not ready!", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "Įveskite laikiną kodą!", Toast.LENGTH_SHORT).show()
        }
    }
}

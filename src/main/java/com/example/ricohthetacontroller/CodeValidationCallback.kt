/*
 * Applies a code-validation reply to UI state. Loading ends first, then success sets the validated
 * flag and a message, and failure sets the error text.
 */
package com.example.ricohthetacontroller

class CodeValidationCallback(
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val isCodeValidated: androidx.compose.runtime.MutableState<Boolean>,
    private val successMessage: androidx.compose.runtime.MutableState<String>,
    private val errorMessage: androidx.compose.runtime.MutableState<String>
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, message: String) {
        // Cleared before branching so both outcomes stop loading.
        isLoading.value = false
        if (success) {
            isCodeValidated.value = true
            successMessage.value = "Kodas priimtas: $message"
        } else {
            // On failure the validated flag and success message keep their earlier values.
            errorMessage.value = message
        }
    }
}

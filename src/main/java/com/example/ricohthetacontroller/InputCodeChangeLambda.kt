/*
 * A text-change handler that copies each new input into the code state.
 */
package com.example.ricohthetacontroller

class InputCodeChangeLambda(
    private val inputCode: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        inputCode.value = it
    }
}

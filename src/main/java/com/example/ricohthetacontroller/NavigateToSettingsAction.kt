/*
 * Wraps a navigation callback as a zero-argument action that forwards the call.
 */
package com.example.ricohthetacontroller

class NavigateToSettingsAction(
    private val onNavigateToSettings: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onNavigateToSettings()
    }
}

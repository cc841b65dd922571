/*
 * Appends an IP and its camera info to the found-devices state, but only when verification
 * confirms a camera.
 */
package com.example.ricohthetacontroller

class CameraVerifyCallback(
    private val ip: String,
    private val foundDevices: androidx.compose.runtime.MutableState<List<Pair<String, String>>>
) : (Boolean, String) -> Unit {
    override fun invoke(isCamera: Boolean, cameraInfo: String) {
        if (isCamera) {
            // Assigns a new list each time, and an IP reported twice appears twice.
            foundDevices.value = foundDevices.value + (ip to cameraInfo)
        }
    }
}

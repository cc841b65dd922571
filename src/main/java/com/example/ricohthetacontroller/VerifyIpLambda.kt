/*
 * Asks the activity to verify each given IP, and CameraVerifyCallback adds confirmed cameras to
 * the found-devices list.
 */
package com.example.ricohthetacontroller

class VerifyIpLambda(
    private val activity: MainActivity,
    private val foundDevices: androidx.compose.runtime.MutableState<List<Pair<String, String>>>
) : (String) -> Unit {
    override fun invoke(ip: String) {
        activity.verifyRicohCamera(ip, CameraVerifyCallback(ip, foundDevices))
    }
}

/*
 * Restores the remembered camera from the preference keys that SaveCameraAction writes.
 */
package com.example.ricohthetacontroller

import android.content.SharedPreferences

fun loadSavedCamera(
    prefs: SharedPreferences,
    rememberedCamera: androidx.compose.runtime.MutableState<Pair<String, String>?>
) {
    val savedIp = prefs.getString("camera_ip", null)
    val savedName = prefs.getString("camera_name", null)
    // Both keys must exist; otherwise the state is left as it was, not cleared.
    if (savedIp != null && savedName != null) {
        rememberedCamera.value = savedIp to savedName
    }
}

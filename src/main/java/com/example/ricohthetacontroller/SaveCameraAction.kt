/*
 * Remembers a chosen camera in both Compose state and SharedPreferences, then confirms it with a
 * short toast.
 */
package com.example.ricohthetacontroller

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

class SaveCameraAction(
    private val ip: String,
    private val cameraInfo: String,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val rememberedCamera: androidx.compose.runtime.MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        rememberedCamera.value = ip to cameraInfo
        // Uses the same keys that loadSavedCamera reads. apply() writes asynchronously, so it does
        // not block the caller.
        prefs.edit().putString("camera_ip", ip).putString("camera_name", cameraInfo).apply()
        Toast.makeText(context, "Kamera įsiminta: $cameraInfo ($ip)", Toast.LENGTH_SHORT).show()
    }
}

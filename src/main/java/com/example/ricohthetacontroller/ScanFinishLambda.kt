/*
 * Ends a scan by choosing a final status message and then clearing both scanning flags.
 */
package com.example.ricohthetacontroller

class ScanFinishLambda(
    private val stopScanning: androidx.compose.runtime.MutableState<Boolean>,
    private val foundDevices: androidx.compose.runtime.MutableState<List<Pair<String, String>>>,
    private val status: androidx.compose.runtime.MutableState<String>,
    private val scanning: androidx.compose.runtime.MutableState<Boolean>,
    private val isScanningActive: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A stop request takes priority, so a stopped scan reports "stopped" even if devices were
        // found. Otherwise an empty list gives the hotspot help text and a non-empty one gives the
        // done message.
        status.value = if (stopScanning.value) {
            "Skenavimas sustabdytas"
        } else if (foundDevices.value.isEmpty()) {
            "Įrenginių nerasta. Patikrinkite ar prijungta kamera prie telefono „interneto prieigos taško“ (hotspot) ir teisingai įvedėte kameros prisijungimo duomenis, ir bandykite dar kartą"
        } else {
            "Skenavimas baigtas"
        }
        // Both flags end false whichever branch ran.
        scanning.value = false
        isScanningActive.value = false
    }
}

/*
 * Adds each scanned IP to the list state by assigning a new list, keeping duplicates.
 */
package com.example.ricohthetacontroller

class ScannedIpAppender(
    private val scannedIps: androidx.compose.runtime.MutableState<List<String>>
) : (String) -> Unit {
    override fun invoke(ip: String) {
        scannedIps.value = scannedIps.value + ip
    }
}

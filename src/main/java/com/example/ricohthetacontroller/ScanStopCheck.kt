/*
 * A polling predicate that reports whether a stop of the scan has been requested.
 */
package com.example.ricohthetacontroller

class ScanStopCheck(
    private val stopScanning: androidx.compose.runtime.MutableState<Boolean>
) : () -> Boolean {
    override fun invoke(): Boolean = stopScanning.value
}

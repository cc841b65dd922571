/*
 * A zero-argument action that sends a digest-auth request to its IP and discards the result.
 */
package com.example.ricohthetacontroller

class DigestAuthAction(
    private val activity: MainActivity,
    private val ip: String
) : () -> Unit {
    override fun invoke() {
        activity.sendDigestAuthRequest(ip, IgnoreResultLambda)
    }
}

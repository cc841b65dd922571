/*
 * A shared no-op string callback for callers that need no result.
 */
package com.example.ricohthetacontroller

object IgnoreResultLambda : (String) -> Unit {
    override fun invoke(result: String) {}
}

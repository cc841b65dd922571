/*
 * Helpers shared by the stand-in servers in this folder (portal, upload, camera): they are test
 * doubles for outside servers and a device, built on the JDK's com.sun.net.httpserver.
 */
package standins

import com.sun.net.httpserver.HttpExchange

internal fun HttpExchange.reply(code: Int, body: String, contentType: String = "text/plain; charset=utf-8") =
    reply(code, body.toByteArray(), contentType)

internal fun HttpExchange.reply(code: Int, body: ByteArray, contentType: String) {
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(code, body.size.toLong())
    responseBody.use { it.write(body) }
}

/** The string value of a top-level JSON key, or null. */
internal fun jsonString(json: String, key: String): String? =
    Regex("\"$key\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1)

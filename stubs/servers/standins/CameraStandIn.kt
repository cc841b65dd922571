/*
 * Stand-in for the RICOH THETA camera (a device), not the real one. It listens on port 80 of a
 * loopback address such as 127.0.0.2 and answers the OSC calls the app makes:
 *   GET  /osc/info: manufacturer, model and serial number (no authentication)
 *   POST /osc/commands/execute {"name":"camera.takePicture"}: the command id, state inProgress
 *   POST /osc/commands/status {"id"}: inProgress on the first call, then done with a fileUrl here
 *   GET  /files/...: the picture, a small JPEG made at start
 * All but /osc/info sit behind HTTP Digest (qop=auth) with the user THETA + serial number and the
 * serial number's digits as password; a wrong answer gets 401 again.
 * Start (as root, for port 80): mvn -q test-compile exec:java -Dexec.classpathScope=test \
 *          -Dexec.mainClass=standins.CameraStandInKt -Dexec.arguments=127.0.0.2,YL00123456
 * The app's settings then take the user code YL and the password code 00123456.
 */
package standins

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

class CameraStandIn(private val host: String, serial: String, private val port: Int = 80) {
    private val user = "THETA$serial"
    private val password = serial.filter { it.isDigit() }
    private val nonces = ConcurrentHashMap.newKeySet<String>()
    /** How many status calls each taken picture's command has had. */
    private val commands = ConcurrentHashMap<String, Int>()
    private val taken = AtomicInteger()
    val picturesTaken get() = taken.get()
    private val jpeg = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 64, 32, IntArray(64 * 32) { 0x1E88E5 }, 0, 64)
        ImageIO.write(image, "jpg", out)
    }.toByteArray()
    private val server = HttpServer.create(InetSocketAddress(host, port), 0)

    init {
        server.createContext("/osc/info") { exchange ->
            exchange.json(200, """{"manufacturer":"RICOH","model":"$MODEL","serialNumber":"$serial"}""")
        }
        server.createContext("/osc/commands/execute") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            if (!authorized(exchange)) return@createContext challenge(exchange)
            if (jsonString(body, "name") != "camera.takePicture") {
                return@createContext exchange.json(400, """{"state":"error","error":{"code":"unknownCommand"}}""")
            }
            val id = taken.incrementAndGet().toString()
            commands[id] = 0
            exchange.json(200, """{"name":"camera.takePicture","state":"inProgress","id":"$id"}""")
        }
        server.createContext("/osc/commands/status") { exchange ->
            val id = jsonString(exchange.requestBody.readBytes().decodeToString(), "id")
            if (!authorized(exchange)) return@createContext challenge(exchange)
            val calls = id?.let { commands.computeIfPresent(it) { _, n -> n + 1 } }
            when (calls) {
                null -> exchange.json(400, """{"state":"error","error":{"code":"invalidParameterValue"}}""")
                1 -> exchange.json(200, """{"name":"camera.takePicture","state":"inProgress","id":"$id"}""")
                else -> exchange.json(200, """{"name":"camera.takePicture","state":"done","results":{"fileUrl":"${fileUrl(id)}"}}""")
            }
        }
        server.createContext("/files/") { exchange ->
            if (!authorized(exchange)) return@createContext challenge(exchange)
            if (commands.keys.none { fileUrl(it).endsWith(exchange.requestURI.path) }) {
                return@createContext exchange.reply(404, "Failas nerastas")
            }
            exchange.reply(200, jpeg, "image/jpeg")
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun fileUrl(id: String) =
        "http://$host${if (port == 80) "" else ":$port"}/files/100RICOH/R${id.padStart(7, '0')}.JPG"

    private fun challenge(exchange: HttpExchange) {
        val nonce = UUID.randomUUID().toString().replace("-", "")
        nonces += nonce
        exchange.responseHeaders.set(
            "WWW-Authenticate", """Digest realm="$MODEL", qop="auth", nonce="$nonce", opaque="${nonce.reversed()}""""
        )
        exchange.reply(401, "Unauthorized")
    }

    /** Checks the Digest answer (RFC 7616, qop=auth) against this camera's user and password. */
    private fun authorized(exchange: HttpExchange): Boolean {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return false
        fun value(key: String) = Regex("\\b$key=\"?([^\",]*)\"?").find(header)?.groupValues?.get(1) ?: ""
        val uri = value("uri")
        if (!header.startsWith("Digest ") || value("username") != user || value("nonce") !in nonces ||
            value("qop") != "auth" || !uri.endsWith(exchange.requestURI.path)
        ) return false
        val ha1 = md5("$user:${value("realm")}:$password")
        val ha2 = md5("${exchange.requestMethod}:$uri")
        return value("realm") == MODEL &&
            value("response") == md5("$ha1:${value("nonce")}:${value("nc")}:${value("cnonce")}:auth:$ha2")
    }

    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun HttpExchange.json(code: Int, body: String) = reply(code, body, "application/json; charset=utf-8")

    companion object {
        const val MODEL = "RICOH THETA Z1"
    }
}

fun main(args: Array<String>) {
    val host = args.getOrElse(0) { "127.0.0.2" }
    val serial = args.getOrElse(1) { "YL00123456" }
    CameraStandIn(host, serial)
    println("Camera stand-in on http://$host:80, user THETA$serial, password ${serial.filter { it.isDigit() }}")
}

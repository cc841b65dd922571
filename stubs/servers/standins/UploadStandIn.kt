/*
 * Stand-in for the photo upload server (https://photos.example/photo360/upload), not the real one.
 * POST /photo360/upload takes a multipart form with the parts point_id and photo, keeps the photo
 * under its point id and answers 200; a request that lacks either part gets 400.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test \
 *          -Dexec.mainClass=standins.UploadStandInKt -Dexec.arguments=8082
 * and set the app's upload_url to http://127.0.0.1:8082/photo360/upload
 */
package standins

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class UploadStandIn(port: Int = 0) {
    /** The last photo uploaded for each point id. */
    val photos = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/photo360/upload"

    init {
        server.createContext("/photo360/upload") { exchange ->
            val parts = multipartParts(exchange.requestHeaders.getFirst("Content-Type"), exchange.requestBody.readBytes())
            val pointId = parts["point_id"]?.decodeToString()
            val photo = parts["photo"]
            if (pointId.isNullOrBlank() || photo == null || photo.isEmpty()) {
                exchange.reply(400, "Reikia point_id ir photo")
            } else {
                photos[pointId] = photo
                exchange.reply(200, "Nuotrauka priimta taškui $pointId")
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The parts of a multipart/form-data body by their name; ISO-8859-1 keeps the bytes as they are. */
    private fun multipartParts(contentType: String?, body: ByteArray): Map<String, ByteArray> {
        val boundary = contentType?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return emptyMap()
        return String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }
}

fun main(args: Array<String>) {
    println("Upload stand-in on ${UploadStandIn(args.firstOrNull()?.toInt() ?: 8082).url}")
}

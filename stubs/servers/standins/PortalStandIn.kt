/*
 * Stand-in for the portal server (https://server.example), not the real one. It accepts only the
 * codes it was started with, keeps the FCM token registered for each and answers the app's two
 * requests from that state:
 *   POST /api/registerToken {"token","code"}: registers the token for a valid code (200), else 403
 *   POST /api/codeStatus {"code"}: whether the code is known (200, else 404) and has a token
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test \
 *          -Dexec.mainClass=standins.PortalStandInKt -Dexec.arguments=8081,CODE1,CODE2
 * and set the app's server_url to http://127.0.0.1:8081
 */
package standins

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class PortalStandIn(validCodes: Collection<String>, port: Int = 0) {
    private val codes = validCodes.toSet()
    /** The registered token of each code. */
    val tokens = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/registerToken") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val code = jsonString(body, "code")
            val token = jsonString(body, "token")
            when {
                code == null || code !in codes -> exchange.reply(403, "Neteisingas arba nebegaliojantis kodas: $code")
                token.isNullOrEmpty() -> exchange.reply(400, "Trūksta tokeno")
                else -> {
                    tokens[code] = token
                    exchange.reply(200, "Tokenas užregistruotas kodui $code")
                }
            }
        }
        server.createContext("/api/codeStatus") { exchange ->
            val code = jsonString(exchange.requestBody.readBytes().decodeToString(), "code")
            when {
                code == null || code !in codes -> exchange.reply(404, "Kodas nerastas: $code")
                tokens[code] == null -> exchange.reply(200, "Kodas $code galioja, tokenas neužregistruotas")
                else -> exchange.reply(200, "Kodas $code galioja, tokenas užregistruotas")
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
    val portal = PortalStandIn(args.drop(1), args.firstOrNull()?.toInt() ?: 8081)
    println("Portal stand-in on ${portal.url}, codes: ${args.drop(1)}")
}

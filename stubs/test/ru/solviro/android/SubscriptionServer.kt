// Stand-in for the subscription server: serves one subscription file over HTTP on 127.0.0.1.
package ru.solviro.android

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Answers GET /sub with [file] and the profile-title and subscription-userinfo headers it is
 * given; 403 without an x-hwid header, 404 for any other path. [hwids] records what was sent.
 */
class SubscriptionServer(var file: File, var title: String? = null, var userinfo: String? = null) : AutoCloseable {
    val hwids = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/sub"

    init {
        server.createContext("/") { exchange ->
            val hwid = exchange.requestHeaders.getFirst("x-hwid")
            val code = when {
                exchange.requestURI.path != "/sub" -> 404
                hwid.isNullOrBlank() -> 403
                else -> 200
            }
            val body = if (code == 200) file.readBytes().also { hwids += hwid!! } else ByteArray(0)
            if (code == 200) {
                title?.let { exchange.responseHeaders.add("profile-title", it) }
                userinfo?.let { exchange.responseHeaders.add("subscription-userinfo", it) }
            }
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

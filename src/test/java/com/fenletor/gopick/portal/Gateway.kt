package com.fenletor.gopick.portal

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A gateway whose portal is away: GET answers 404 (no such device), every other request [status]
 *  with [body] (an empty body is sent as none), as a gateway error page or an empty answer. */
class Gateway(status: Int, body: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html")
            exchange.sendResponseHeaders(if (exchange.requestMethod == "GET") 404 else status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)

    companion object {
        /** The answers without JSON that the app meets: a gateway's error page, and a success without content. */
        val answersWithoutJson = listOf(502 to "<html><body><h1>502 Bad Gateway</h1></body></html>", 204 to "")
    }
}

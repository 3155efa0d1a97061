package com.fenletor.gopick.portal

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A gateway whose portal is away: GET answers 404 (no such device), every other request 502 with
 *  the gateway's error page, which is not JSON. */
class Gateway : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port; url reads it after start().
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val page = "<html><body><h1>502 Bad Gateway</h1></body></html>".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html")
            // The length is sent up front, so it must equal the page's byte count.
            exchange.sendResponseHeaders(if (exchange.requestMethod == "GET") 404 else 502, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)
}

package com.garnevel.core.sync

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * A small HTTP server on a loopback port for the client tests: every request is recorded and
 * answered by [answer]. (The backend stand-in in stubs/ is not in the build yet.)
 */
internal class LoopbackServer(
    private val answer: (Request) -> Reply,
) : Closeable {
    class Request(val method: String, val pathAndQuery: String, val authorization: String?, val body: ByteArray)
    class Reply(val status: Int, val contentType: String, val body: ByteArray)

    val requests = mutableListOf<Request>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange ->
            val request = Request(
                exchange.requestMethod,
                exchange.requestURI.toString(),
                exchange.requestHeaders.getFirst("Authorization"),
                exchange.requestBody.readBytes(),
            )
            synchronized(requests) { requests += request }
            val reply = answer(request)
            exchange.responseHeaders.add("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
            exchange.close()
        }
        server.start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}

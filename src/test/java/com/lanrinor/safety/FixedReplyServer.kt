package com.lanrinor.safety

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A throwaway local server that answers every request with one fixed reply, after delayMillis. */
class FixedReplyServer(status: Int, body: String, delayMillis: Long = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            Thread.sleep(delayMillis)
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)
}

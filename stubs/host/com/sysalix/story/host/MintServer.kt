// Stand-in for the web service's Mint API (the real server can't be had): serves on loopback, at
// the port the app is set to, the version it was started with, and records each push receipt.
// Standalone: java -cp target/test-classes:<kotlin-stdlib> com.sysalix.story.host.MintServer 310
package com.sysalix.story.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class MintServer(val version: String, port: Int = PORT) : AutoCloseable {
    /** (token, group code) of each push receipt, in order. */
    val receipts = CopyOnWriteArrayList<Pair<String?, String?>>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/api/mint/version") { reply(it, """{"data":{"version":"$version"}}""") }
        server.createContext("/api/mint/push_receive") {
            val form = it.requestBody.readBytes().decodeToString().split("&").associate { field ->
                val (key, value) = (field.split("=", limit = 2) + "").map { part -> URLDecoder.decode(part, "UTF-8") }
                key to value
            }
            receipts += form["token"] to form["group_code"]
            reply(it, """{"result":"ok"}""")
        }
        server.start()
    }

    private fun reply(exchange: HttpExchange, json: String) {
        val body = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)

    companion object {
        const val PORT = 18309

        @JvmStatic
        fun main(args: Array<String>) {
            MintServer(args.firstOrNull() ?: "309")
            println("Mint stand-in on 127.0.0.1:$PORT")
        }
    }
}

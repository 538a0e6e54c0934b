// Stand-in for the app's session server, on the JDK alone. It makes session ids, answers pings,
// records who ended a session first and when, and gives the session's length in ms. Run it with
// `mvn -q exec:java -Dexec.mainClass=com.zenvotor.weflip.server.SessionServer -Dexec.args=8080`.
// Every path answers JSON; a session it does not know gets 404.
//   GET  /session/new                                  {"sessionId": id}
//   GET  /session/ping?sessionId=&name=&uuid=          {"ended": bool, "name": who, "length": ms}
//   POST /session/end?sessionId=&name=&time=           {"name": who, "length": ms}
//   GET  /session/length?sessionId=                    {"name": who, "length": ms}, empty while it runs
package com.zenvotor.weflip.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SessionServer(port: Int) {
    private class Session(val start: Long) {
        var endUser = ""
        var end: Long = 0
    }

    private val sessions = ConcurrentHashMap<String, Session>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int
        get() = server.address.port

    init {
        server.createContext("/session/new") { exchange ->
            val sessionId = UUID.randomUUID().toString().substring(0, 8)
            sessions[sessionId] = Session(System.currentTimeMillis())
            answer(exchange, 200, "{\"sessionId\":\"$sessionId\"}")
        }
        server.createContext("/session/ping") { exchange ->
            withSession(exchange) { session, _ -> "\"ended\":${session.end > 0}," + endData(session) }
        }
        server.createContext("/session/end") { exchange ->
            withSession(exchange) { session, query ->
                synchronized(session) {
                    if (session.end == 0L) {
                        session.endUser = query["name"] ?: ""
                        session.end = query["time"]?.toLongOrNull() ?: System.currentTimeMillis()
                    }
                }
                endData(session)
            }
        }
        server.createContext("/session/length") { exchange ->
            withSession(exchange) { session, _ -> endData(session) }
        }
    }

    private fun endData(session: Session): String {
        val length = if (session.end > 0) (session.end - session.start).coerceAtLeast(0).toString() else ""
        return "\"name\":\"${session.endUser.replace("\\", "\\\\").replace("\"", "\\\"")}\",\"length\":\"$length\""
    }

    private fun withSession(exchange: HttpExchange, fields: (Session, Map<String, String>) -> String) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val session = sessions[query["sessionId"]]
        if (session == null) answer(exchange, 404, "{}") else answer(exchange, 200, "{" + fields(session, query) + "}")
    }

    private fun answer(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = SessionServer(args.firstOrNull()?.toInt() ?: 8080)
            server.start()
            println("session server on http://localhost:${server.port}")
        }
    }
}

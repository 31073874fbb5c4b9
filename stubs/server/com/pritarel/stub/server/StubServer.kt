// Stand-in for the store backend (not the real server): a small HTTP server on 127.0.0.1 with in-memory data.
package com.pritarel.stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * The store backend's stand-in: every endpoint the store (B) app calls, with the `{code, message, data}` envelope,
 * Bearer tokens from login (HTTP 401 for a missing or unknown one) and a non-zero code for a refused action.
 * Data comes from seed.json and lives in memory; [reset] reseeds it.
 */
class StubServer {
    private val lock = Any()
    private var http: HttpServer? = null
    private var data = StubData(loadSeed())

    val port: Int get() = http?.address?.port ?: 0
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): StubServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        http = s
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    /** Back to the seed data (codes and tokens are forgotten too). */
    fun reset() = synchronized(lock) { data = StubData(loadSeed()) }

    /** The last code sent to this phone (or e-mail address), if any. */
    fun codeFor(phone: String): String? = synchronized(lock) { data.codes[phone] }

    /**
     * What the backend does when something happens for a store: a notification in the store feed and in the
     * common feed of each of the store's logins. Returns the store-feed notification's id.
     */
    fun addNotification(type: String, title: String, content: String, refId: Long? = null, storeBId: Long = 1): Long =
        synchronized(lock) { data.notifyStore(storeBId, type, title, content, refId) }

    /** A new order for the store (from a make-up store), with its `new_order` notifications. Returns the order id. */
    fun addOrder(
        customerName: String = "新顾客",
        customerPhone: String = "13700001111",
        packageId: Long? = null,
        shootTime: String? = null,
        storeAName: String = "星光妆造店",
        storeBId: Long = 1,
    ): Long = synchronized(lock) { data.addOrder(storeBId, customerName, customerPhone, packageId, shootTime, storeAName) }

    private fun loadSeed(): JsonObject {
        val text = StubServer::class.java.getResourceAsStream("/seed.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: java.io.File("stubs/server/seed.json").readText()
        return Json.parseToJsonElement(text) as JsonObject
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val method = ex.requestMethod.uppercase()
        if (method == "GET") {
            val file = when {
                path == "/voice/new-order-c.wav" -> StubMedia.voiceWav to "audio/wav"
                path == "/download/app.apk" -> StubMedia.apk to "application/vnd.android.package-archive"
                path in data.images -> StubMedia.png(path) to "image/png"
                else -> null
            }
            if (file != null) return send(ex, 200, file.first, file.second)
        }
        val route = ROUTES.firstNotNullOfOrNull { r -> r.regex.matchEntire(path)?.takeIf { r.method == method }?.let { r to it.groupValues.drop(1) } }
            ?: return reply(ex, 404, 404, "接口不存在", JsonNull)
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrDefault(JsonObject(emptyMap()))
        val token = (ex.requestHeaders.getFirst("Authorization") ?: ex.requestHeaders.getFirst("X-Auth-Token")).orEmpty()
            .removePrefix("Bearer").trim()
        synchronized(lock) {
            val d = data
            val user = d.tokens[token]?.let { id -> d.users.firstOrNull { it.long("id") == id } }
            if (route.first.auth && user == null) return reply(ex, 401, 401, "登录已失效，请重新登录", JsonNull)
            try {
                val result = route.first.handler(d, Call(query, body, route.second, user))
                reply(ex, 200, 0, "ok", js(result))
            } catch (e: Refused) {
                reply(ex, 200, e.code, e.message.orEmpty(), JsonNull)
            } catch (e: Exception) {
                e.printStackTrace()
                reply(ex, 500, 500, "服务器错误：${e.message}", JsonNull)
            }
        }
    }

    private fun reply(ex: HttpExchange, status: Int, code: Int, message: String, data: JsonElement) =
        send(ex, status, js(mapOf("code" to code, "message" to message, "data" to data)).toString().toByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Starts the stand-in on 127.0.0.1 at the port given (default 8080); typing `order` + Enter adds a new order. */
fun main(args: Array<String>) {
    val server = StubServer().start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Pritarel store backend stand-in listening on ${server.baseUrl} (Ctrl-C stops; type 'order' + Enter for a new order)")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    generateSequence(::readLine).forEach { line ->
        if (line.trim() == "order") println("new order id ${server.addOrder()}")
    }
    Thread.currentThread().join()
}

/*
 * Tests ApiClient against a JDK HttpServer on a random loopback port. Its handler records each
 * request's Authorization header and query string, then replies from a fixed path table. The first
 * test covers unwrapping data, query encoding, error envelopes, non-JSON errors, a closed port and
 * which failures toast. The second holds /slow open with two latches, switches the token
 * mid-request, and expects the late reply to surface as a CancellationException.
 */
package com.pritarel.app.core

import com.pritarel.app.data.model.AppVersionResponse
import com.pritarel.testing.AppRule
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApiClient against a local HTTP server that answers each path with a fixed status and body. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @get:Rule(order = 0) val app = AppRule()

    /**
     * Each path maps to an HTTP status and a body. /refused has a business error code behind
     * status 200, and /broken has a non-JSON body.
     */
    private val replies = mapOf(
        "/ok" to (200 to """{"code":0,"message":"ok","data":{"version":"1.2.0","force":null}}"""),
        "/no-data" to (200 to """{"code":0,"message":"ok"}"""),
        "/refused" to (200 to """{"code":40001,"message":"手机号未注册"}"""),
        "/gone" to (404 to """{"code":404,"message":"订单不存在"}"""),
        "/broken" to (502 to "<html>Bad Gateway</html>"),
        "/slow" to (200 to """{"code":0,"data":{"version":"old"}}"""),
    )
    /**
     * Keyed by path for the Authorization header and by path plus "?" for the raw query, so one
     * map holds both.
     */
    private val headers = mutableMapOf<String, String?>()
    /**
     * slowReached opens when /slow arrives. slowRelease then holds the reply until the test
     * releases it, or for at most 5 seconds.
     */
    private val slowReached = CountDownLatch(1)
    private val slowRelease = CountDownLatch(1)
    /**
     * Port 0 lets the system choose a free port, which ApiClient reads back from http.address.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            headers[path] = ex.requestHeaders.getFirst("Authorization")
            headers["$path?"] = ex.requestURI.query
            if (path == "/slow") { slowReached.countDown(); slowRelease.await(5, TimeUnit.SECONDS) }
            // getValue throws for any path not in replies.
            val (status, body) = replies.getValue(path)
            val bytes = body.toByteArray()
            // The exact byte count is sent as the content length.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * Read through ServiceLocator on each access, not stored.
     */
    private val session get() = ServiceLocator.session
    /**
     * Built on first use inside a test, pointing at the port the server actually bound.
     */
    private val api by lazy { ApiClient("http://127.0.0.1:${http.address.port}/", session, AppJson.instance) }

    @After fun stop() = http.stop(0)

    /**
     * Returns the ApiException the block threw. It fails when the block succeeds or throws another
     * type.
     */
    private inline fun failure(block: () -> Unit): ApiException =
        runCatching(block).exceptionOrNull() as? ApiException ?: error("no ApiException")

    @Test
    fun theEnvelopeGivesDataOrAnApiExceptionWithTheServersMessage() = runBlocking {
        val toasts = mutableListOf<String>()
        // Unconfined starts collecting immediately on the current thread, so toasts from the calls
        // below are captured.
        val collector = launch(Dispatchers.Unconfined) { AppEvents.toasts.toList(toasts) }
        session.saveLogin("tok-1", "B")

        val ok = api.get("/ok", buildJsonObject { put("keyword", "a b"); put("status", ""); put("sort", JsonNull) })
        assertEquals("1.2.0", ok.jsonObject["version"]!!.jsonPrimitive.content)
        assertEquals("Bearer tok-1", headers["/ok"])
        assertEquals("keyword=a+b", headers["/ok?"])
        // a null field takes the model's default; a missing "data" is JsonNull and decodes as {}
        assertEquals(false, decode(ok, AppVersionResponse.serializer()).force)
        val none = api.post("/no-data")
        assertEquals(JsonNull, none)
        assertEquals(AppVersionResponse(), none.decode<AppVersionResponse>())

        // A non-zero code under HTTP 200 still throws, and it keeps status 200.
        var e = failure { api.post("/refused") }
        assertEquals("手机号未注册" to 200, e.message to e.httpStatus)
        e = failure { api.post("/refused", silent = true) }
        assertEquals("手机号未注册", e.message)
        e = failure { api.get("/gone") }
        assertEquals("订单不存在" to 404, e.message to e.httpStatus)
        // A non-JSON error body falls back to the generic message and keeps the real status.
        e = failure { api.get("/broken", silent = true) }
        assertEquals("请求失败" to 502, e.message to e.httpStatus)
        // Binding and closing a socket leaves a port where nothing is listening.
        val closedPort = ServerSocket(0).use { it.localPort }
        e = failure { ApiClient("http://127.0.0.1:$closedPort", session, AppJson.instance).post("/api/orders") }
        assertEquals(ApiClient.NETWORK_ERROR to null, e.message to e.httpStatus)

        // Only the non-silent failures toast, in call order.
        assertEquals(listOf("手机号未注册", "订单不存在", ApiClient.NETWORK_UNSTABLE), toasts)
        // None of these errors ended the session.
        assertTrue(session.state.value.isLoggedIn)
        collector.cancel()
    }

    @Test
    fun aReplyToThePreviousLoginIsDropped() = runBlocking {
        session.saveLogin("tok-a", "B")
        // Runs on IO, so the blocked request does not hold the runBlocking thread while the test
        // switches tokens.
        val call = async(Dispatchers.IO) { runCatching { api.get("/slow") } }
        // Confirms the request reached the server under tok-a before the new login.
        assertTrue(slowReached.await(5, TimeUnit.SECONDS))
        session.saveLogin("tok-b", "B")
        slowRelease.countDown()
        val result = call.await()
        // The result is put into the failure message to show what came back instead.
        assertTrue("${result}", result.exceptionOrNull() is CancellationException)
    }
}

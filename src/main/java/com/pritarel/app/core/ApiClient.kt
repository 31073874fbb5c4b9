/*
 * Wraps OkHttp to call a JSON backend for one captured SessionStore.State, turning each reply into
 * the data element of a code/message/data envelope or into an ApiException. The verb helpers all
 * lead into request, which builds the URL and auth headers, sends through executeWithRetry, then
 * checks the HTTP status and the envelope code. uploadFile and download follow the same header and
 * status rules over single calls without retry. Each path runs on Dispatchers.IO inside inSession
 * and calls session.withCurrent with the captured state around network work. A 401 goes to
 * session.unauthorized, and other failures raise an AppEvents toast unless silenced.
 */
package com.pritarel.app.core

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class ApiClient(
    private val baseUrl: String,
    private val session: SessionStore,
    private val json: Json,
) {
    /**
     * Read only by uploadFile, where it decides whether failures raise a toast, in place of a
     * per-call silent flag.
     */
    private var silentInternal: Boolean = false

    /**
     * Used by request and download. The 45-second call timeout caps the whole exchange, so a read
     * that keeps trickling data still ends.
     */
    private val client =
        OkHttpClient
            .Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

    /**
     * Built from client, so it keeps the 10-second connect timeout and connection retry, but gives
     * large multipart bodies up to 120 seconds per read or write and 300 in total.
     */
    private val uploadClient =
        client
            .newBuilder()
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .callTimeout(300, TimeUnit.SECONDS)
            .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    suspend fun get(
        path: String,
        query: JsonObject? = null,
        silent: Boolean = false,
    ): JsonElement = request("GET", path, query, silent)

    suspend fun post(
        path: String,
        body: JsonObject? = null,
        silent: Boolean = false,
    ): JsonElement = request("POST", path, body, silent)

    /**
     * Passes null data, which request turns into an empty JSON object, so this DELETE still sends
     * "{}" as its body.
     */
    suspend fun delete(
        path: String,
        silent: Boolean = false,
    ): JsonElement = request("DELETE", path, null, silent)

    suspend fun put(
        path: String,
        body: JsonObject? = null,
        silent: Boolean = false,
    ): JsonElement = request("PUT", path, body, silent)

    /**
     * Same as delete, but lets the caller supply the JSON body.
     */
    suspend fun del(
        path: String,
        body: JsonObject? = null,
        silent: Boolean = false,
    ): JsonElement = request("DELETE", path, body, silent)

    /**
     * Calls session.withCurrent once before block runs and again on its result, so the value only
     * comes back through that second call with the same captured state.
     */
    private suspend fun <T> inSession(
        expected: SessionStore.State,
        block: suspend () -> T,
    ): T =
        withContext(Dispatchers.IO) {
            session.withCurrent(expected) {}
            block()
        }.let { session.withCurrent(expected) { it } }

    /**
     * The default expectedSession is read when the call is made, so the token and role are fixed
     * for the whole request, retries included.
     */
    suspend fun request(
        method: String,
        path: String,
        data: JsonObject? = null,
        silent: Boolean = false,
        expectedSession: SessionStore.State = session.state.value,
    ): JsonElement = inSession(expectedSession) {
        val isGet = method.equals("GET", ignoreCase = true)
        val url = buildUrl(path, if (isGet) data else null)
        // A GET carries data in the query string and has no body; any other method sends data as
        // JSON, or "{}" when data is null.
        val body = if (isGet) null else (data ?: JsonObject(emptyMap())).toString().toRequestBody(jsonMedia)
        val builder =
            Request.Builder().url(url).apply {
                header("Content-Type", "application/json")
                // The token goes into both auth headers, and the identity header is added only for
                // role "A" with a non-empty identity.
                if (expectedSession.token.isNotEmpty()) {
                    header("X-Auth-Token", "Bearer ${expectedSession.token}")
                    header("Authorization", "Bearer ${expectedSession.token}")
                }
                if (expectedSession.role == "A" && expectedSession.aIdentity.isNotEmpty()) {
                    header("X-A-Identity", expectedSession.aIdentity)
                }
            }
        builder.method(method, body)

        executeWithRetry(builder, isGet, silent, expectedSession).use { r ->
            val text = r.body?.string().orEmpty()
            // A body that is empty, not JSON, or not a JSON object leaves parsed null, so later
            // steps fall back to default messages.
            val parsed = runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonObject
            session.withCurrent(expectedSession) { }
            if (r.code !in 200..299) {
                val message = parsed?.get("message")?.asStringOrNull().orEmpty()
                val msg = message.ifBlank { "请求失败" }
                // A 401 always throws after session.unauthorized and never raises a toast here,
                // even when silent is false.
                if (r.code == 401) {
                    val unauthorizedMessage = message.ifBlank { "您的账号已在其他设备登录，请重新登录" }
                    session.unauthorized(expectedSession, unauthorizedMessage)
                    throw ApiException(unauthorizedMessage, 401)
                }
                if (!silent) AppEvents.toast(msg)
                throw ApiException(msg, r.code)
            }

            // A 2xx reply whose body could not be read as an object is still a failure, reported
            // with its HTTP code.
            val payload = parsed ?: run {
                if (!silent) AppEvents.toast("请求失败")
                throw ApiException("请求失败", r.code)
            }
            // The envelope's own code must read as zero. For example, HTTP 200 with a non-zero
            // code throws ApiException with the envelope message and code 200.
            val code = payload["code"].asIntOrZero()
            if (code != 0) {
                val msg = payload["message"].asStringOrNull().orEmpty().ifBlank { "请求失败" }
                if (!silent) AppEvents.toast(msg)
                throw ApiException(msg, r.code)
            }
            // A successful envelope without a data field yields JsonNull rather than null.
            payload["data"] ?: JsonNull
        }
    }

    companion object {
        const val NETWORK_ERROR = "网络异常，请检查后端服务"
        const val NETWORK_UNSTABLE = "网络不稳定，请检查网络后重试"
        /**
         * Waits before the first and second retry. A GET therefore gets at most three attempts:
         * fail, wait 800 ms, fail, wait 2000 ms, then a last try.
         */
        private val RETRY_DELAYS_MS = longArrayOf(800L, 2000L)
    }

    /**
     * Only IOException leads to a retry. Any HTTP response, including 5xx, is returned at once for
     * request to judge.
     */
    private suspend fun executeWithRetry(
        builder: Request.Builder,
        retryable: Boolean,
        silent: Boolean,
        expectedSession: SessionStore.State,
    ): Response {
        // Only GET is retried. Other methods get one attempt, since a resend could repeat a change
        // on the server.
        val max = if (retryable) RETRY_DELAYS_MS.size else 0
        var attempt = 0
        while (true) {
            session.withCurrent(expectedSession) {}
            try {
                return client.newCall(builder.build()).execute()
            } catch (e: IOException) {
                session.withCurrent(expectedSession) {}
                if (attempt >= max) break
                delay(RETRY_DELAYS_MS[attempt])
                attempt++
            }
        }
        // When retries run out, the toast and the exception carry different texts: the user sees
        // NETWORK_UNSTABLE while callers get NETWORK_ERROR.
        if (!silent) AppEvents.toast(NETWORK_UNSTABLE)
        throw ApiException(NETWORK_ERROR, null)
    }

    /**
     * Sends bytes as a single multipart "file" part through uploadClient. It has no retry, and a
     * network failure raises a toast whatever silentInternal holds.
     */
    suspend fun uploadFile(
        path: String,
        fileName: String,
        mime: String,
        bytes: ByteArray,
        expectedSession: SessionStore.State = session.state.value,
    ): JsonElement = inSession(expectedSession) {
        val url = buildUrl(path, null)
        val mediaType = mime.toMediaType()
        val multipart =
            MultipartBody
                .Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, bytes.toRequestBody(mediaType))
                .build()
        val req =
            Request
                .Builder()
                .url(url)
                .apply {
                    if (expectedSession.token.isNotEmpty()) {
                        header("X-Auth-Token", "Bearer ${expectedSession.token}")
                        header("Authorization", "Bearer ${expectedSession.token}")
                    }
                    if (expectedSession.role == "A" && expectedSession.aIdentity.isNotEmpty()) {
                        header("X-A-Identity", expectedSession.aIdentity)
                    }
                }.post(multipart)
                .build()

        val resp =
            try {
                uploadClient.newCall(req).execute()
            } catch (e: IOException) {
                session.withCurrent(expectedSession) { AppEvents.toast(NETWORK_ERROR) }
                throw ApiException(NETWORK_ERROR, null)
            }
        resp.use { r ->
            val parsed = runCatching { json.parseToJsonElement(r.body?.string().orEmpty()) }.getOrNull() as? JsonObject
            session.withCurrent(expectedSession) { }
            if (r.code !in 200..299) {
                val msg = parsed?.get("message")?.asStringOrNull().orEmpty().ifBlank { "上传失败" }
                // On 401 the session is told with either the server message or the upload fallback
                // message, and no toast is raised.
                if (r.code == 401) session.unauthorized(expectedSession, msg) else if (!silentInternal) AppEvents.toast(msg)
                throw ApiException(msg, r.code)
            }
            if (parsed?.get("code").asIntOrZero() != 0) {
                val msg = parsed?.get("message").asStringOrNull().orEmpty().ifBlank { "上传失败" }
                if (!silentInternal) AppEvents.toast(msg)
                throw ApiException(msg, r.code)
            }
            parsed?.get("data") ?: JsonNull
        }
    }

    data class DownloadResult(
        val bytes: ByteArray,
        val headers: Map<String, String>,
    )

    /**
     * Returns the raw body with its headers. Unlike request, it has no silent flag, so every
     * non-401 failure raises a toast.
     */
    suspend fun download(
        path: String,
        query: JsonObject? = null,
        expectedSession: SessionStore.State = session.state.value,
    ): DownloadResult = inSession(expectedSession) {
        val url = buildUrl(path, query)
        val builder =
            Request.Builder().url(url).get().apply {
                if (expectedSession.token.isNotEmpty()) {
                    header("X-Auth-Token", "Bearer ${expectedSession.token}")
                    header("Authorization", "Bearer ${expectedSession.token}")
                }
                if (expectedSession.role == "A" && expectedSession.aIdentity.isNotEmpty()) {
                    header("X-A-Identity", expectedSession.aIdentity)
                }
            }

        val resp =
            try {
                client.newCall(builder.build()).execute()
            } catch (e: IOException) {
                session.withCurrent(expectedSession) { AppEvents.toast(NETWORK_ERROR) }
                throw ApiException(NETWORK_ERROR, null)
            }
        resp.use { r ->
            val bytes = r.body?.bytes() ?: ByteArray(0)
            session.withCurrent(expectedSession) { }
            if (r.code !in 200..299) {
                val msg =
                    runCatching {
                        // Error bodies are decoded as UTF-8 JSON only to find a message. Any
                        // decoding failure falls back to the download message.
                        val parsed = json.parseToJsonElement(bytes.toString(Charsets.UTF_8)) as? JsonObject
                        parsed?.get("message")?.asStringOrNull()
                    }.getOrNull().orEmpty().ifBlank { "下载失败" }
                if (r.code == 401) session.unauthorized(expectedSession, msg) else AppEvents.toast(msg)
                throw ApiException(msg, r.code)
            }

            // One entry per header name. OkHttp's get returns the last value, so when a name
            // repeats the earlier values are dropped.
            val headers = r.headers.names().associateWith { name -> r.headers[name].orEmpty() }
            DownloadResult(bytes, headers)
        }
    }

    private fun buildUrl(
        path: String,
        query: JsonObject?,
    ): String {
        // Trailing slashes are stripped from baseUrl before path is appended, so path should begin
        // with "/". For example, a base of "b//" and path "/p" give "b/p".
        val sb = StringBuilder(baseUrl.trimEnd('/')).append(path)
        // Null or empty values are left out, and only values are URL-encoded. For example,
        // {"page":1,"q":"a b","x":null} gives "?page=1&q=a+b".
        val qs =
            query
                ?.entries
                ?.mapNotNull { (k, v) ->
                    val vv = v.encodeValue() ?: return@mapNotNull null
                    "$k=${URLEncoder.encode(vv, "UTF-8")}"
                }?.joinToString("&")
                .orEmpty()
        if (qs.isNotEmpty()) sb.append('?').append(qs)
        return sb.toString()
    }

    /**
     * Primitives use their raw content, so strings have no quotes. Objects and arrays are sent as
     * their JSON text.
     */
    private fun JsonElement.encodeValue(): String? =
        when (this) {
            JsonNull -> null
            is JsonPrimitive -> contentOrNull?.ifEmpty { null }
            else -> toString().let { if (it.isEmpty() || it == "null") null else it }
        }
}

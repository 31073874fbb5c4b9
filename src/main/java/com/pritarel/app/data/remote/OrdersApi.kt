/*
 * Sends order requests through ApiClient, building queries and bodies as JSON objects that leave
 * out absent values. list and detail decode their responses into typed models. logs, reviews and
 * the action calls (arrive, shooting, photo upload, makeup start and finish) return ApiClient's
 * raw get or post result to the caller.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.core.ApiClient
import com.pritarel.app.core.decode
import com.pritarel.app.data.model.OrderDetailResponse
import com.pritarel.app.data.model.OrderListResponse
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class OrdersApi(private val api: ApiClient) {
    suspend fun list(
        status: String? = null,
        startDate: String? = null,
        endDate: String? = null,
        keyword: String? = null,
        payMethod: String? = null,
        sort: String? = null,
        silent: Boolean = false,
    ) = decode(
        api.get("/api/orders", buildJsonObject {
            // Each filter is added only when non-null; unlike the catalog keyword, a blank string
            // here is still sent.
            status?.let { put("status", it) }
            startDate?.let { put("startDate", it) }
            endDate?.let { put("endDate", it) }
            keyword?.let { put("keyword", it) }
            payMethod?.let { put("payMethod", it) }
            sort?.let { put("sort", it) }
        }, silent),
        OrderListResponse.serializer(),
    )

    suspend fun detail(id: Long) = decode(api.get("/api/orders/$id"), OrderDetailResponse.serializer())

    /**
     * query is forwarded as given, and null leaves the query up to ApiClient.
     */
    suspend fun logs(id: Long, query: JsonObject? = null) = api.get("/api/orders/$id/logs", query)

    suspend fun arrive(id: Long) = api.post("/api/orders/$id/arrive")

    /** 开始拍摄：photos 为空时不传该字段 */
    suspend fun startShooting(id: Long, photos: List<String> = emptyList(), pendingPhotoCount: Int? = null) =
        api.post("/api/orders/$id/start-shooting", buildJsonObject {
            // photos become a JSON array of strings, such as ["a","b"]; with an empty list and a
            // null count, the body posted is an empty object.
            if (photos.isNotEmpty()) put("photos", JsonArray(photos.map { JsonPrimitive(it) }))
            pendingPhotoCount?.let { put("pendingPhotoCount", it) }
        })

    suspend fun uploadPhotos(id: Long, photos: List<String>) =
        api.post("/api/orders/$id/upload-photos", buildJsonObject {
            // Unlike startShooting, the photos key is always sent here, even as an empty array.
            put("photos", JsonArray(photos.map { JsonPrimitive(it) }))
        })

    suspend fun reviews(id: Long) = api.get("/api/orders/$id/review")

    suspend fun makeupStart(id: Long, photo: String) =
        api.post("/api/orders/$id/makeup-start", buildJsonObject { put("photo", photo) })

    suspend fun makeupFinish(id: Long, photo: String) =
        api.post("/api/orders/$id/makeup-finish", buildJsonObject { put("photo", photo) })
}

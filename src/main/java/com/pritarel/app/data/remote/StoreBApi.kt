/*
 * Wraps the store-b HTTP endpoints for retouchers, order text recognition and delivery records as
 * suspend calls on a shared ApiClient. Most methods return whatever api.get, api.post or
 * api.uploadFile gives back; only deliveryList decodes its reply into a typed
 * DeliveryListResponse. Parameters are built as JSON objects, and optional values are either left
 * out or sent as empty strings.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.core.ApiClient
import com.pritarel.app.core.decode
import com.pritarel.app.data.model.DeliveryListResponse
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StoreBApi(private val api: ApiClient) {

    // ---- 修图师 ----
    suspend fun retoucherOverview() = api.get("/api/store-b/retoucher/overview")
    suspend fun retoucherAvailable() = api.get("/api/store-b/retoucher/available")
    suspend fun claim(orderId: Long) = api.post("/api/store-b/retoucher/available/$orderId/claim")
    /**
     * A null date is left out of the object instead of being sent as null, so calling with neither
     * date sends an empty object.
     */
    suspend fun retoucherMyOrders(startDate: String? = null, endDate: String? = null) =
        api.get("/api/store-b/retoucher/my-orders", buildJsonObject {
            startDate?.let { put("startDate", it) }
            endDate?.let { put("endDate", it) }
        })
    suspend fun retoucherEarnings(startDate: String? = null, endDate: String? = null) =
        api.get("/api/store-b/retoucher/earnings", buildJsonObject {
            startDate?.let { put("startDate", it) }
            endDate?.let { put("endDate", it) }
        })
    suspend fun retoucherTasks() = api.get("/api/store-b/retoucher/tasks")

    /**
     * A null cloudUrl is sent as an empty string, so the key is always present.
     */
    suspend fun selectComplete(orderId: Long, cloudUrl: String? = null) =
        api.post(
            "/api/store-b/retoucher/tasks/$orderId/select-complete",
            buildJsonObject { put("cloudUrl", cloudUrl ?: "") }
        )

    suspend fun saveRetouch(
        orderId: Long,
        extraRetouch: Boolean,
        count: Int,
        amount: Double,
        receipt: String?,
        hasProduct: Boolean,
        productId: Long,
        retouchCloudUrl: String? = null,
    ) = api.post(
        "/api/store-b/retoucher/tasks/$orderId/retouch",
        buildJsonObject {
            // Booleans go out as 1 or 0.
            put("retouchCloudUrl", retouchCloudUrl ?: "")
            put("extraRetouch", if (extraRetouch) 1 else 0)
            put("extraRetouchCount", count)
            put("extraRetouchAmount", amount)
            // A null receipt is written as JSON null, not omitted.
            put("extraRetouchReceipt", receipt)
            // hasProduct and productId only take effect when extraRetouch is true:
            // extraRetouch=false, hasProduct=true, productId=7 sends hasProduct 0 and productId 0.
            put("hasProduct", if (extraRetouch && hasProduct) 1 else 0)
            put("productId", if (!extraRetouch || !hasProduct) 0L else productId)
        }
    )

    // ---- 智能录入 ----
    suspend fun products() = api.get("/api/store-b/products")
    suspend fun recognizeOrderText(text: String?) =
        api.post("/api/store-b/orders/recognize-text", buildJsonObject { put("text", text) }, true)

    // ---- 快递信息 ----
    suspend fun deliveryList(orderId: Long): DeliveryListResponse =
        api.get("/api/store-b/orders/$orderId/deliveries").decode(DeliveryListResponse.serializer())

    /**
     * kind travels as a query parameter while the bytes go through uploadFile.
     */
    suspend fun uploadDeliveryFile(orderId: Long, kind: String, fileName: String, mime: String, bytes: ByteArray) =
        api.uploadFile("/api/store-b/orders/$orderId/deliveries/file?kind=$kind", fileName, mime, bytes)

    /**
     * The kind is fixed to "retouched" here, whatever was uploaded.
     */
    suspend fun saveDeliveryCloudUrl(orderId: Long, cloudUrl: String) =
        api.post("/api/store-b/orders/$orderId/deliveries",
            buildJsonObject { put("kind", "retouched"); put("cloudUrl", cloudUrl) })
}

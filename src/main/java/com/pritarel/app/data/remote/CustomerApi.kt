/*
 * Wraps the customer-side HTTP endpoints behind one ApiClient. Each method builds a request body
 * or parameter object with the kotlinx.serialization JSON builders and sends it through api.get,
 * post, put or delete. The result is either decoded into a typed response with decode(serializer)
 * or returned as a raw JsonElement for the caller to read. The class keeps no state of its own
 * besides the client, so calls need no particular order. The silent flag, where offered, is passed
 * straight through to ApiClient.
 */
package com.pritarel.app.data.remote

import android.net.Uri
import com.pritarel.app.core.ApiClient
import com.pritarel.app.core.decode
import com.pritarel.app.data.model.ConfirmNoticeListResponse
import com.pritarel.app.data.model.CustomerAddressListResponse
import com.pritarel.app.data.model.DProfileResponse
import com.pritarel.app.data.model.DRecognizeResult
import com.pritarel.app.data.model.DRefundListResponse
import com.pritarel.app.data.model.DReviewListResponse
import com.pritarel.app.data.model.DStoreListResponse
import com.pritarel.app.data.model.DStoreQrResponse
import com.pritarel.app.data.model.LocationChangeResponse
import com.pritarel.app.data.model.OrderResponse
import com.pritarel.app.data.model.ReviewTargetPayload
import com.pritarel.app.data.model.StoreATokenResponse
import com.pritarel.app.data.model.StoreBHomeResponse
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 顾客端接口（订单/评价/售后/联系/地址/门店/自助下单）。
 */
class CustomerApi(private val api: ApiClient) {

    // ── D 端：我的工单（顾客工作台） ──
    suspend fun saveContact(orderId: Long, wechat: String?, backupPhone: String?): OrderResponse =
        api.put("/api/d/orders/$orderId/contact", buildJsonObject {
            // Both fields use the nullable String overload of put, so a null argument is sent as a
            // JSON null and the key is still present.
            put("customerWechat", wechat); put("customerBackupPhone", backupPhone)
        }).decode(OrderResponse.serializer())

    suspend fun applyLocationChange(orderId: Long, name: String?, address: String?, lat: Double?, lng: Double?, reason: String?): LocationChangeResponse =
        api.post("/api/d/orders/$orderId/location-change", buildJsonObject {
            // The coordinates go into a nested location object rather than the top level.
            put("location", buildJsonObject {
                put("name", name); put("address", address)
                // Unlike name and address, lat and lng are left out when null, and each is checked
                // on its own, so one can be sent without the other.
                if (lat != null) put("lat", lat); if (lng != null) put("lng", lng)
            })
            put("reason", reason)
        }).decode(LocationChangeResponse.serializer())

    // silent：请求失败时不弹出提示
    suspend fun locationChange(orderId: Long, silent: Boolean = false): LocationChangeResponse =
        api.get("/api/d/orders/$orderId/location-change", silent = silent).decode(LocationChangeResponse.serializer())

    /**
     * Takes no arguments and passes no silent flag, so it uses ApiClient's default behaviour on
     * failure.
     */
    suspend fun confirmNotices(): ConfirmNoticeListResponse =
        api.get("/api/d/confirm-notices").decode(ConfirmNoticeListResponse.serializer())

    /**
     * The three confirm calls differ only in the last path segment, and each body is whatever
     * sign.toJson() produces.
     */
    suspend fun confirmComplete(orderId: Long, sign: SignPayload): OrderResponse =
        api.post("/api/d/orders/$orderId/confirm-complete", sign.toJson()).decode(OrderResponse.serializer())

    suspend fun confirmRetouch(orderId: Long, sign: SignPayload): OrderResponse =
        api.post("/api/d/orders/$orderId/confirm-retouch", sign.toJson()).decode(OrderResponse.serializer())

    suspend fun confirmMakeup(orderId: Long, sign: SignPayload): OrderResponse =
        api.post("/api/d/orders/$orderId/confirm-makeup", sign.toJson()).decode(OrderResponse.serializer())

    // ── D 端：个人中心 ──
    suspend fun dProfile(silent: Boolean = false): DProfileResponse =
        api.get("/api/d/profile", silent = silent).decode(DProfileResponse.serializer())

    /**
     * A null argument is written as a JSON null rather than being left out.
     */
    suspend fun updateDProfile(name: String?, avatar: String?, intro: String?): DProfileResponse =
        api.put("/api/d/profile", buildJsonObject { put("name", name); put("avatar", avatar); put("intro", intro) }).decode(DProfileResponse.serializer())

    // ── 评价 ──
    /** 单次提交多个目标的评分；subRatings 为空时不带该字段。 */
    suspend fun submitReview(orderId: Long, targets: List<ReviewTargetPayload>): JsonElement =
        api.post("/api/orders/$orderId/review", buildJsonObject {
            put("targets", buildJsonArray {
                targets.forEach { t ->
                    add(buildJsonObject {
                        // Targets are serialized in list order, one object each, and an empty list
                        // still sends "targets": [].
                        put("targetType", t.targetType)
                        put("stars", t.stars)
                        // The field is dropped only when subRatings is null; a non-null value is
                        // always sent.
                        t.subRatings?.let { put("subRatings", it) }
                        put("content", t.content)
                        // Each image string becomes a JSON string primitive, and no images gives
                        // an empty array rather than a missing key.
                        put("images", buildJsonArray { t.images.forEach { add(JsonPrimitive(it)) } })
                    })
                }
            })
        })
    /**
     * The response is not decoded here, so callers must read the JsonElement themselves.
     */
    suspend fun orderReviews(orderId: Long): JsonElement = api.get("/api/orders/$orderId/review")
    /** 订单操作日志。 */
    suspend fun orderLogs(orderId: Long): JsonElement = api.get("/api/orders/$orderId/logs")
    /** D 我的评价。 */
    suspend fun myReviews(): DReviewListResponse = api.get("/api/d/reviews").decode(DReviewListResponse.serializer())

    // ── 售后退款 ──
    suspend fun applyRefund(orderId: Long, reason: String?): JsonElement =
        api.post("/api/d/refunds", buildJsonObject { put("orderId", orderId); put("reason", reason) })
    /**
     * Uses the same path as applyRefund, but a GET returns the refund list instead of creating
     * one.
     */
    suspend fun refunds(): DRefundListResponse = api.get("/api/d/refunds").decode(DRefundListResponse.serializer())

    // ── 门店 / 二维码 / 自助下单 ──
    suspend fun stores(keyword: String = "", lat: Double? = null, lng: Double? = null): DStoreListResponse =
        api.get("/api/d/stores", buildJsonObject {
            // Blank keywords are left out and others are trimmed, so "  abc " is sent as "abc" and
            // "   " is not sent at all.
            if (keyword.isNotBlank()) put("keyword", keyword.trim())
            // Coordinates are sent only as a pair; if only one of lat or lng is known, neither is
            // sent.
            if (lat != null && lng != null) { put("lat", lat); put("lng", lng) }
        }).decode(DStoreListResponse.serializer())

    /**
     * The token is percent-encoded so it stays a single path segment; for example, "a/b" becomes
     * "a%2Fb".
     */
    suspend fun storeQr(token: String): DStoreQrResponse =
        api.get("/api/d/store-qr/${Uri.encode(token)}").decode(DStoreQrResponse.serializer())

    suspend fun createSelfOrder(storeAId: Long, storeAPackageId: Long, customerName: String?, customerBackupPhone: String?, customerWechat: String?, makeupTime: String?, shootLocations: JsonArray?): JsonElement =
        api.post("/api/d/orders/self", buildJsonObject {
            // Both IDs are always sent, while the customer fields below go out as JSON null when
            // they are null.
            put("storeAId", storeAId); put("storeAPackageId", storeAPackageId)
            put("customerName", customerName); put("customerBackupPhone", customerBackupPhone); put("customerWechat", customerWechat)
            // The JsonElement overload of put needs a non-null value, so a null shootLocations is
            // mapped to JsonNull and the key is always present.
            put("makeupTime", makeupTime); put("shootLocations", shootLocations ?: JsonNull)
        })

    /**
     * The payload is posted exactly as given, with no fields added or checked.
     */
    suspend fun createSelfTicket(payload: JsonObject): JsonElement = api.post("/api/d/orders", payload)

    /** 预约拍摄时间；shootTime 为空时不带该字段。 */
    suspend fun appointShootTime(orderId: Long, mode: String, shootTime: String = ""): JsonElement =
        api.post("/api/d/orders/$orderId/shoot-appointment", buildJsonObject {
            // A blank shootTime, including whitespace only, leaves the field out, but a non-blank
            // value is sent untrimmed.
            put("mode", mode); if (shootTime.isNotBlank()) put("shootTime", shootTime)
        })

    suspend fun addresses(): CustomerAddressListResponse = api.get("/api/d/addresses").decode(CustomerAddressListResponse.serializer())
    /**
     * Adding and deleting an address both decode into the same list response type as addresses().
     */
    suspend fun addAddress(name: String?, phone: String?, region: String?, detail: String?): CustomerAddressListResponse =
        api.post("/api/d/addresses", buildJsonObject { put("name", name); put("phone", phone); put("region", region); put("detail", detail) }).decode(CustomerAddressListResponse.serializer())
    suspend fun deleteAddress(id: Long): CustomerAddressListResponse =
        api.delete("/api/d/addresses/$id").decode(CustomerAddressListResponse.serializer())

    // payload 原样提交
    suspend fun updateSelfTicket(orderId: Long, payload: JsonObject): JsonElement =
        api.put("/api/d/orders/$orderId", payload)

    /**
     * Posts with no body; only the order ID in the path says what to withdraw.
     */
    suspend fun withdrawSelfTicket(orderId: Long): JsonElement =
        api.post("/api/d/orders/$orderId/withdraw")

    /** 追评。 */
    suspend fun reviewFollowUp(orderId: Long, content: String?): JsonElement =
        api.post("/api/orders/$orderId/review-followup", buildJsonObject {
            // A null content is sent as a JSON null.
            put("content", content)
        })

    // ── 门店主页 / 令牌 / 识别 ──
    suspend fun storeBHome(storeBId: Long, silent: Boolean = false): StoreBHomeResponse =
        api.get("/api/d/store-b/$storeBId", silent = silent).decode(StoreBHomeResponse.serializer())

    /**
     * The store ID goes only in the path, and the call uses ApiClient's default failure handling.
     */
    suspend fun storeAToken(storeAId: Long): StoreATokenResponse =
        api.get("/api/d/store-a/$storeAId/token").decode(StoreATokenResponse.serializer())

    // accountImage 为空时不带该字段
    suspend fun recognizeOrder(storeAId: Long, image: String, accountImage: String = "", silent: Boolean = true): DRecognizeResult =
        api.post("/api/d/recognize-order", buildJsonObject {
            // storeAId and image are always sent. The image string is passed through exactly as
            // given.
            put("storeAId", storeAId); put("image", image)
            // Uses isNotEmpty rather than isNotBlank, so a whitespace-only accountImage is still
            // sent. Note that silent defaults to true here, unlike the other methods.
            if (accountImage.isNotEmpty()) put("accountImage", accountImage)
        }, silent = silent).decode(DRecognizeResult.serializer())
}

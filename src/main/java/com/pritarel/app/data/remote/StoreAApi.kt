/*
 * Wraps the store-side HTTP endpoints on top of an injected ApiClient. Each suspend method builds
 * a path, splicing in ids where needed, and optionally a JSON body or query object. It sends the
 * request through get, post, put, del or download, then either decodes the reply with a model
 * serializer or returns the raw JsonElement for the caller to read. The class keeps no state
 * besides the client, so calls do not depend on each other inside this class. The companion object
 * holds pure builders that return JsonObject payloads for orders, locations and profile updates
 * without touching the network.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.core.ApiClient
import com.pritarel.app.core.decode
import com.pritarel.app.data.model.BillListResponse
import com.pritarel.app.data.model.BusinessLicenseOcr
import com.pritarel.app.data.model.CoopInviteListResponse
import com.pritarel.app.data.model.CooperationListResponse
import com.pritarel.app.data.model.CooperationResponse
import com.pritarel.app.data.model.OnlineConfigResponse
import com.pritarel.app.data.model.OrderResponse
import com.pritarel.app.data.model.PendingVerifyCount
import com.pritarel.app.data.model.PhotographerCatalogResponse
import com.pritarel.app.data.model.RefundListResponse
import com.pritarel.app.data.model.SelfPackageListResponse
import com.pritarel.app.data.model.StaffListResponse
import com.pritarel.app.data.model.StoreAOverview
import com.pritarel.app.data.model.StoreAPhotographerApplicationListResponse
import com.pritarel.app.data.model.StoreAPhotographerListResponse
import com.pritarel.app.data.model.StoreAProfileResponse
import com.pritarel.app.data.model.VerifyOptionsResponse
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.URLEncoder

/** Store-A endpoints. */
class StoreAApi(private val api: ApiClient) {

    /**
     * Registration decodes into the same StoreAProfileResponse type that my and updateMy return,
     * so callers handle one profile shape.
     */
    suspend fun register(payload: JsonObject): StoreAProfileResponse =
        api.post("/api/store-a/register", payload).decode(StoreAProfileResponse.serializer())

    /** Sends a business-license image to OCR. */
    suspend fun ocrBusinessLicense(image: String): BusinessLicenseOcr = api.post(
        "/api/ocr/business-license",
        buildJsonObject { put("image", image) },
    ).decode(BusinessLicenseOcr.serializer())

    /**
     * Reads the current store profile; updateMy sends a PUT to this same path with a caller-built
     * payload.
     */
    suspend fun my(): StoreAProfileResponse =
        api.get("/api/store-a/my").decode(StoreAProfileResponse.serializer())

    suspend fun updateMy(payload: JsonObject): StoreAProfileResponse =
        api.put("/api/store-a/my", payload).decode(StoreAProfileResponse.serializer())

    /**
     * Lists cooperations; applyCooperation posts to this same collection path with a body holding
     * only storeBId.
     */
    suspend fun cooperations(): CooperationListResponse =
        api.get("/api/store-a/cooperations").decode(CooperationListResponse.serializer())

    suspend fun applyCooperation(storeBId: Long): CooperationResponse = api.post(
        "/api/store-a/cooperations", buildJsonObject { put("storeBId", storeBId) },
    ).decode(CooperationResponse.serializer())

    /**
     * The delete reply is returned undecoded as a JsonElement, so any success or error fields must
     * be read by the caller.
     */
    suspend fun removeCooperation(id: Long): JsonElement =
        api.del("/api/store-a/cooperations/$id")

    /**
     * The payload is sent exactly as given; the companion's buildCreateOrderPayload overloads
     * produce objects of this kind.
     */
    suspend fun createOrder(payload: JsonObject): OrderResponse =
        api.post("/api/store-a/orders", payload).decode(OrderResponse.serializer())

    /**
     * Calls post with only a path, so the request body is whatever ApiClient.post uses by default;
     * the result is decoded as OrderResponse.
     */
    suspend fun payOrder(id: Long): OrderResponse =
        api.post("/api/store-a/orders/$id/pay").decode(OrderResponse.serializer())

    /**
     * Unlike payOrder and cancelOrder, this sends a caller-supplied body with PUT to the order's
     * own path.
     */
    suspend fun updateOrder(id: Long, payload: JsonObject): OrderResponse =
        api.put("/api/store-a/orders/$id", payload).decode(OrderResponse.serializer())

    /** 回复一条评价：POST /api/store-a/reviews/{id}/reply。 */
    suspend fun replyReview(reviewId: Long, content: String): JsonObject = api.post(
        "/api/store-a/reviews/$reviewId/reply",
        buildJsonObject { put("content", content) },
    ).decode(JsonObject.serializer())

    /**
     * Cancel, like pay, is a body-less POST to an action sub-path of the order.
     */
    suspend fun cancelOrder(id: Long): OrderResponse =
        api.post("/api/store-a/orders/$id/cancel").decode(OrderResponse.serializer())

    /** 申请补拍：POST /api/store-a/orders/{id}/request-reshoot { reason }。 */
    suspend fun requestReshoot(id: Long, reason: String): JsonElement = api.post(
        "/api/store-a/orders/$id/request-reshoot",
        buildJsonObject { put("reason", reason) },
    )

    // ---- bills / refunds / staff ----

    /** 企业对账单：GET /api/store-a/bills（type/startDate/endDate）。 */
    suspend fun bills(type: String? = null, startDate: String? = null, endDate: String? = null): BillListResponse =
        api.get("/api/store-a/bills", billQuery(type, startDate, endDate)).decode(BillListResponse.serializer())

    /** 对账单导出：GET /api/store-a/bills/export → 下载文件。 */
    suspend fun exportBills(type: String? = null, startDate: String? = null, endDate: String? = null): ApiClient.DownloadResult =
        api.download("/api/store-a/bills/export", billQuery(type, startDate, endDate))

    /**
     * Shared by bills and exportBills, so the list and the exported file always use the same
     * filters. Each null argument is left out instead of being sent as null. For example,
     * billQuery("x", null, null) gives {"type":"x"}, and all nulls give an empty object.
     */
    private fun billQuery(type: String?, startDate: String?, endDate: String?) = buildJsonObject {
        if (type != null) put("type", type)
        if (startDate != null) put("startDate", startDate)
        if (endDate != null) put("endDate", endDate)
    }

    /** 退款申请：GET /api/store-a/refunds。 */
    suspend fun refunds(): RefundListResponse =
        api.get("/api/store-a/refunds").decode(RefundListResponse.serializer())

    /**
     * Approval sends no body, while rejectRefund must carry a reason string in its body.
     */
    suspend fun approveRefund(id: Long): JsonElement =
        api.post("/api/store-a/refunds/$id/approve")

    /**
     * The reason is sent as given, with no trimming or length cap, unlike unverify.
     */
    suspend fun rejectRefund(id: Long, reason: String): JsonElement = api.post(
        "/api/store-a/refunds/$id/reject", buildJsonObject { put("reason", reason) },
    )

    /** 员工管理：GET /api/store-a/staff。 */
    suspend fun staff(): StaffListResponse =
        api.get("/api/store-a/staff").decode(StaffListResponse.serializer())

    /**
     * Staff approve and reject both send body-less POSTs; neither takes a reason, unlike the
     * refund pair.
     */
    suspend fun approveStaff(id: Long): JsonElement =
        api.post("/api/store-a/staff/$id/approve")

    /**
     * Returns the raw reply; the caller would reload staff to see the updated list.
     */
    suspend fun rejectStaff(id: Long): JsonElement =
        api.post("/api/store-a/staff/$id/reject")

    // ---- Store-A dashboard (GET /api/stats/store-a/*) ------------

    suspend fun overview(silent: Boolean = true): StoreAOverview =
        api.get("/api/stats/store-a/overview", silent = silent).decode(StoreAOverview.serializer())

    // ---- Store-A verification (GET/POST /api/store-a/orders/*) ----

    suspend fun pendingVerifyCount(silent: Boolean = true): PendingVerifyCount =
        api.get("/api/store-a/orders/pending-verify/count", silent = silent).decode(PendingVerifyCount.serializer())

    /**
     * The silent flag is passed unchanged to ApiClient.get and defaults to true, as in overview
     * and pendingVerifyCount.
     */
    suspend fun verifyOptions(orderId: Long, silent: Boolean = true): VerifyOptionsResponse =
        api.get("/api/store-a/orders/$orderId/verify-options", silent = silent).decode(VerifyOptionsResponse.serializer())

    /**
     * The pass payload is sent as given, while verifyReject builds its own body holding only the
     * reason.
     */
    suspend fun verifyPass(orderId: Long, payload: JsonObject): OrderResponse =
        api.post("/api/store-a/orders/$orderId/verify", payload).decode(OrderResponse.serializer())

    /**
     * Both verify outcomes decode the updated order, so callers can refresh the order from the
     * reply.
     */
    suspend fun verifyReject(orderId: Long, reason: String): OrderResponse = api.post(
        "/api/store-a/orders/$orderId/verify-reject",
        buildJsonObject { put("reason", reason) },
    ).decode(OrderResponse.serializer())

    /**
     * 撤销验证：POST /api/store-a/orders/{id}/unverify。
     * reason 非空白时去首尾空白、最多取 200 字后传。
     */
    suspend fun unverify(orderId: Long, reason: String = ""): OrderResponse = api.post(
        "/api/store-a/orders/$orderId/unverify",
        buildJsonObject { if (reason.isNotBlank()) put("reason", reason.trim().take(200)) },
    ).decode(OrderResponse.serializer())

    // ---- dispatch + completion ----

    /**
     * 派单：POST /api/store-a/orders/{id}/dispatch { photographerId, settlePrice? }。
     * settlePrice 为空时不传。
     */
    suspend fun dispatchOrder(orderId: Long, photographerId: Long, settlePrice: Double? = null): OrderResponse = api.post(
        "/api/store-a/orders/$orderId/dispatch",
        buildJsonObject {
            // photographerId is always present in the dispatch body.
            put("photographerId", photographerId)
            // A null price drops the key entirely, so dispatchOrder(5, 9) sends
            // {"photographerId":9}, and dispatchOrder(5, 9, 80.0) adds "settlePrice":80.0.
            if (settlePrice != null) put("settlePrice", settlePrice)
        },
    ).decode(OrderResponse.serializer())

    /** 完成服务：POST /api/store-a/orders/{id}/complete-service。 */
    suspend fun completeService(orderId: Long): OrderResponse =
        api.post("/api/store-a/orders/$orderId/complete-service").decode(OrderResponse.serializer())

    // ---- 门店自有套餐 CRUD (/api/store-a/packages*) ----
    suspend fun selfPackages(): SelfPackageListResponse =
        api.get("/api/store-a/packages").decode(SelfPackageListResponse.serializer())

    /**
     * All of the self-package write calls return the raw JsonElement; only the list call
     * selfPackages decodes a model.
     */
    suspend fun createSelfPackage(payload: JsonObject): JsonElement =
        api.post("/api/store-a/packages", payload)

    suspend fun updateSelfPackage(id: Long, payload: JsonObject): JsonElement =
        api.put("/api/store-a/packages/$id", payload)

    /**
     * Toggle sends no body, so the resulting state is only known from the reply or a fresh list.
     */
    suspend fun toggleSelfPackage(id: Long): JsonElement =
        api.post("/api/store-a/packages/$id/toggle")

    /**
     * The preset flag is sent as a JSON boolean under the key "preset".
     */
    suspend fun setSelfPackagePreset(id: Long, preset: Boolean): JsonElement =
        api.post("/api/store-a/packages/$id/preset", buildJsonObject { put("preset", preset) })

    suspend fun deleteSelfPackage(id: Long): JsonElement =
        api.del("/api/store-a/packages/$id")

    /**
     * Reads the online configuration; refreshQrToken and the online package calls return raw JSON
     * instead.
     */
    suspend fun onlineConfig(): OnlineConfigResponse =
        api.get("/api/store-a/online/config").decode(OnlineConfigResponse.serializer())

    /**
     * Body-less POST; the new token, if any, must be read from the returned JsonElement.
     */
    suspend fun refreshQrToken(): JsonElement =
        api.post("/api/store-a/online/qr/refresh")

    /**
     * Binds many items to one store package in a single request, with one shared status for all of
     * them.
     */
    suspend fun batchBindOnlinePackages(
        storeAPackageId: Long,
        items: JsonArray,
        status: String,
    ): JsonElement = api.post(
        "/api/store-a/online/packages/batch",
        buildJsonObject {
            // The items array is placed into the body as given, with no checking or copying of its
            // elements here.
            put("storeAPackageId", storeAPackageId)
            put("status", status)
            put("items", items)
        },
    )

    /**
     * Updates and deletes address single online package entries by their own id, not by
     * storeAPackageId.
     */
    suspend fun updateOnlinePackage(id: Long, payload: JsonObject): JsonElement =
        api.put("/api/store-a/online/packages/$id", payload)

    /**
     * Raw reply is returned; nothing is decoded.
     */
    suspend fun deleteOnlinePackage(id: Long): JsonElement =
        api.del("/api/store-a/online/packages/$id")

    // ---- 合作摄影师 ----
    // GET 带 ?profession，默认 photographer。
    suspend fun partnerPhotographers(profession: String = "photographer"): StoreAPhotographerListResponse =
        api.get("/api/store-a/photographers?profession=$profession")
            .decode(StoreAPhotographerListResponse.serializer())

    /**
     * Both phone and profession go in the body, while partnerPhotographers sends profession in the
     * query string exactly as given.
     */
    suspend fun addPartnerPhotographer(phone: String, profession: String = "photographer"): JsonElement =
        api.post("/api/store-a/photographers", buildJsonObject { put("phone", phone); put("profession", profession) })

    /**
     * Removes a partner by id with DELETE and returns the raw reply.
     */
    suspend fun removePartnerPhotographer(id: Long): JsonElement =
        api.del("/api/store-a/photographers/$id")

    // 门店发出的摄影师邀请列表。
    suspend fun photographerInvites(): CoopInviteListResponse =
        api.get("/api/store-a/photographer-invites").decode(CoopInviteListResponse.serializer())

    // 撤销邀请：POST /api/store-a/photographer-invites/{id}/cancel。
    suspend fun cancelPhotographerInvite(id: Long): JsonElement =
        api.post("/api/store-a/photographer-invites/$id/cancel")

    // 给合作摄影师设置角色：POST /api/store-a/photographers/{id}/role { role }。
    suspend fun setPartnerPhotographerRole(id: Long, role: String): JsonElement = api.post(
        "/api/store-a/photographers/$id/role", buildJsonObject { put("role", role) },
    )

    // ---- 派化妆单（orders/{id}/dispatch-makeup）----
    //   makeupArtistId > 0：传 makeupArtistId 与可选 settlePrice；
    //   否则只传 makeupArtistId = 0。
    suspend fun dispatchMakeup(orderId: Long, makeupArtistId: Long?, settlePrice: Double? = null): OrderResponse =
        api.post(
            "/api/store-a/orders/$orderId/dispatch-makeup",
            buildJsonObject {
                // A positive id sends the id, plus settlePrice only when it is non-null. A null,
                // zero or negative id always sends makeupArtistId 0 and drops settlePrice. So
                // dispatchMakeup(1, null, 50.0) sends {"makeupArtistId":0}, while
                // dispatchMakeup(1, 7, 50.0) sends {"makeupArtistId":7,"settlePrice":50.0}.
                if (makeupArtistId != null && makeupArtistId > 0) {
                    put("makeupArtistId", makeupArtistId)
                    if (settlePrice != null) put("settlePrice", settlePrice)
                } else {
                    put("makeupArtistId", 0)
                }
            },
        ).decode(OrderResponse.serializer())

    // ---- 摄影师目录（搜用户 + 发邀请）----
    // GET /api/store-a/photographer-catalog?profession=...[&keyword]
    suspend fun photographerCatalog(profession: String, keyword: String = ""): PhotographerCatalogResponse {
        // A blank keyword adds no parameter. Otherwise the keyword is trimmed and URL-encoded as
        // UTF-8, so " a b " becomes "&keyword=a+b". Profession is placed into the URL unencoded.
        val kw = if (keyword.isBlank()) "" else "&keyword=" + URLEncoder.encode(keyword.trim(), "UTF-8")
        return api.get("/api/store-a/photographer-catalog?profession=$profession$kw")
            .decode(PhotographerCatalogResponse.serializer())
    }

    // 发邀请：POST /api/store-a/photographer-catalog/{id}/invite。
    suspend fun invitePhotographer(photographerId: Long): JsonElement =
        api.post("/api/store-a/photographer-catalog/$photographerId/invite", null)

    // ---- 申请库（摄影师申请加入 / 审核）----
    suspend fun photographerApplications(): StoreAPhotographerApplicationListResponse =
        api.get("/api/store-a/photographer-applications")
            .decode(StoreAPhotographerApplicationListResponse.serializer())

    // 审核：POST .../{id}/{approve|reject}。
    suspend fun reviewPhotographerApplication(id: Long, approve: Boolean): JsonElement =
        api.post("/api/store-a/photographer-applications/$id/${if (approve) "approve" else "reject"}")

    /**
     * Pure payload builders with no access to the client; they can be used without a StoreAApi
     * instance.
     */
    companion object {
        /** 缺省值一律显式写入：packageItemId / shootLocations / shootLocation / expireAt 为空时写 null。 */
        fun buildCreateOrderPayload(
            storeBId: Long,
            packageId: Long,
            packageItemId: Long?,
            shootTime: String,
            shootLocations: JsonElement?,
            shootLocation: JsonElement?,
            customerName: String,
            customerPhone: String,
            payMethod: String,
            expireAt: String?,
            remark: String,
            count: Int = 1,
        ): JsonObject = buildJsonObject {
            // This overload writes every key on every call, so the body always has the same twelve
            // fields whatever the input.
            put("storeBId", storeBId)
            put("packageId", packageId)
            // A missing item id becomes an explicit JSON null through the elvis operator, rather
            // than the key being left out.
            put("packageItemId", packageItemId?.let { JsonPrimitive(it) } ?: JsonNull)
            put("shootTime", shootTime)
            put("shootLocations", shootLocations ?: JsonNull)
            put("shootLocation", shootLocation ?: JsonNull)
            put("customerName", customerName)
            put("customerPhone", customerPhone)
            put("payMethod", payMethod)
            // expireAt is handled the same way: null is written as JsonNull, and a value is
            // written as a string primitive.
            put("expireAt", expireAt?.let { JsonPrimitive(it) } ?: JsonNull)
            put("remark", remark)
            // count defaults to 1, so callers that leave it out still send "count":1.
            put("count", JsonPrimitive(count))
        }

        // Overload resolution uses the parameter list: this one has selectLocation and no
        // shootLocations, expireAt or count. Unlike the first overload, it leaves out absent
        // optional keys instead of writing nulls.
        fun buildCreateOrderPayload(
            storeBId: Long,
            packageId: Long,
            packageItemId: Long?,
            shootTime: String,
            shootLocation: JsonElement?,
            selectLocation: JsonElement?,
            customerName: String,
            customerPhone: String,
            payMethod: String,
            remark: String,
        ): JsonObject = buildJsonObject {
            put("storeBId", storeBId)
            put("packageId", packageId)
            // A null packageItemId leaves the key out, so the body may have as few as seven keys
            // when all three optionals are null.
            if (packageItemId != null) put("packageItemId", packageItemId)
            put("shootTime", shootTime)
            if (shootLocation != null) put("shootLocation", shootLocation)
            if (selectLocation != null) put("selectLocation", selectLocation)
            put("customerName", customerName)
            put("customerPhone", customerPhone)
            put("payMethod", payMethod)
            put("remark", remark)
        }

        /** {address,lat,lng,name} 地点结构。 */
        fun locationPayload(address: String, lat: Double?, lng: Double?, name: String): JsonObject = buildJsonObject {
            // put with a nullable number writes JSON null for a missing coordinate, so lat and lng
            // are always present here; buildProfilePayload leaves them out instead.
            put("address", address); put("lat", lat); put("lng", lng); put("name", name)
        }

        /** 线上地点 {online:true}。 */
        fun onlineLocationPayload(): JsonObject = buildJsonObject { put("online", true) }

        /**
         * 企业信息 payload：门店名/联系人/电话/地址 + 头像 + 营业执照
         * + 地点标签（locationName，经纬度有值时才传）。
         */
        fun buildProfilePayload(
            name: String,
            contactName: String,
            contactPhone: String,
            address: String,
            avatar: String,
            businessLicense: String,
            locationName: String = "",
            lat: Double? = null,
            lng: Double? = null,
        ): JsonObject = buildJsonObject {
            put("name", name)
            put("contactName", contactName)
            put("contactPhone", contactPhone)
            put("address", address)
            put("avatar", avatar)
            put("businessLicense", businessLicense)
            // locationName is sent on every call, as an empty string by default, whether or not
            // coordinates are given.
            put("locationName", locationName)
            // lat and lng are checked separately, so giving only one of them sends only that key.
            if (lat != null) put("lat", lat)
            if (lng != null) put("lng", lng)
        }
    }
}

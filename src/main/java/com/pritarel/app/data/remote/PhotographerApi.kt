/*
 * Wraps the photographer endpoints behind suspend calls on one injected ApiClient. Each method
 * builds a path and, where needed, a JSON body or query object, then sends it. It either decodes
 * the reply into a typed response or returns the raw result. No state is kept between calls, so
 * they can run in any order. Both bill calls share one query builder, so listing and exporting
 * apply the same filters.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.core.ApiClient
import com.pritarel.app.core.decode
import com.pritarel.app.data.model.CoopInviteListResponse
import com.pritarel.app.data.model.PhotographerApplicationResponse
import com.pritarel.app.data.model.PhotographerBillListResponse
import com.pritarel.app.data.model.PhotographerProfileResponse
import com.pritarel.app.data.model.PhotographerReviewListResponse
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class PhotographerApi(private val api: ApiClient) {

    suspend fun my(): PhotographerProfileResponse =
        api.get("/api/photographer/my").decode()

    suspend fun updateProfile(
        name: String?,
        gender: String?,
        avatar: String?,
        intro: String?,
        styles: String?,
        profession: String? = null,
        tags: List<String>? = null,
    ): PhotographerProfileResponse {
        val body = buildJsonObject {
            // The five profile fields are always written. A null argument becomes an explicit JSON
            // null rather than a missing key, unlike tags and profession below.
            put("name", name)
            put("gender", gender)
            put("avatar", avatar)
            put("intro", intro)
            put("styles", styles)
            // Tags are sent only when the list is non-null; an empty list still produces "tags":
            // [].
            if (tags != null) putJsonArray("tags") { tags.forEach { add(it) } }
            // 工种仅在提供时提交
            if (profession != null) put("profession", profession)
        }
        return api.put("/api/photographer/my", body).decode()
    }

    suspend fun setDuty(onDuty: Boolean): PhotographerProfileResponse {
        val body = buildJsonObject { put("onDuty", onDuty) }
        return api.post("/api/photographer/duty", body).decode()
    }

    suspend fun reviews(): PhotographerReviewListResponse =
        api.get("/api/photographer/reviews").decode()

    // ── 门店合作 ──
    suspend fun apply(): PhotographerApplicationResponse =
        api.get("/api/photographer/apply").decode()

    suspend fun applyJoin(storeType: String, storeId: Long): PhotographerApplicationResponse {
        val body = buildJsonObject {
            put("storeType", storeType)
            // The id key depends on storeType: "A" gives storeAId and any other value gives
            // storeBId, so applyJoin("B", 7) sends {"storeType":"B","storeBId":7}.
            put(if (storeType == "A") "storeAId" else "storeBId", storeId)
        }
        return api.post("/api/photographer/apply", body).decode()
    }

    /**
     * Returns whatever api.post yields, without decoding; the invite accept and reject calls below
     * do the same.
     */
    suspend fun cancelApply() = api.post("/api/photographer/apply/cancel")

    /** 商家邀请 */
    suspend fun invites(): CoopInviteListResponse =
        api.get("/api/photographer/invites").decode()

    suspend fun acceptInvite(id: Long) = api.post("/api/photographer/invites/$id/accept")
    suspend fun rejectInvite(id: Long) = api.post("/api/photographer/invites/$id/reject")

    suspend fun unbind(storeType: String, storeId: Long) =
        api.post(
            "/api/photographer/unbind",
            buildJsonObject {
                put("storeType", storeType)
                // Unlike applyJoin, the id always goes under the single key storeId, whatever the
                // storeType.
                put("storeId", storeId)
            },
        )

    // ── 流水 ──
    suspend fun bills(
        type: String? = null,
        startDate: String? = null,
        endDate: String? = null,
    ): PhotographerBillListResponse {
        return api.get("/api/photographer/bills", billQuery(type, startDate, endDate)).decode()
    }

    suspend fun exportBills(
        type: String? = null,
        startDate: String? = null,
        endDate: String? = null,
    ): ApiClient.DownloadResult {
        // Goes through api.download instead of get, so the caller receives a DownloadResult rather
        // than decoded bills.
        return api.download("/api/photographer/bills/export", billQuery(type, startDate, endDate))
    }

    private fun billQuery(type: String?, startDate: String?, endDate: String?): JsonObject =
        buildJsonObject {
            // Null or blank filters are left out entirely, so billQuery(" ", null, null) yields an
            // empty object and the request carries no filters.
            if (!type.isNullOrBlank()) put("type", type)
            if (!startDate.isNullOrBlank()) put("startDate", startDate)
            if (!endDate.isNullOrBlank()) put("endDate", endDate)
        }

    /** 门店 B 商品目录 */
    suspend fun catalog(silent: Boolean = false): JsonElement =
        api.get("/api/store-b/catalog", silent = silent)
}

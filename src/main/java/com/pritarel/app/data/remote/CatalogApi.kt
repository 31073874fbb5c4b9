/*
 * Wraps the two stores' catalog endpoints over the shared ApiClient. list (store-b) and listA
 * (store-a) each send an optional keyword query and pass the silent flag through. detail fetches
 * one store-b entry by id. decode parses each response with its generated serializer.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.core.ApiClient
import com.pritarel.app.core.decode
import com.pritarel.app.data.model.CatalogListResponse
import com.pritarel.app.data.model.StoreBDetailResponse
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class CatalogApi(private val api: ApiClient) {
    /** B 门店目录，空白 keyword 不传 */
    suspend fun list(keyword: String? = null, silent: Boolean = false) = decode(
        api.get("/api/store-b/catalog", buildJsonObject { if (!keyword.isNullOrBlank()) put("keyword", keyword) }, silent),
        CatalogListResponse.serializer(),
    )

    /** A 门店目录，空白 keyword 不传 */
    suspend fun listA(keyword: String? = null, silent: Boolean = false) = decode(
        api.get("/api/store-a/catalog", buildJsonObject { if (!keyword.isNullOrBlank()) put("keyword", keyword) }, silent),
        CatalogListResponse.serializer(),
    )

    /**
     * detail passes no query or silent flag, so ApiClient's own defaults for those apply.
     */
    suspend fun detail(id: Long) = decode(api.get("/api/store-b/catalog/$id"), StoreBDetailResponse.serializer())
}

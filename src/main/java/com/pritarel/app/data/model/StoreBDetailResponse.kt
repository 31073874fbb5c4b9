/*
 * Models a store detail reply for kotlinx.serialization, where absent fields take defaults and
 * reviews stay untyped JSON.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class StoreBDetailResponse(
    val store: CatalogStoreDetail? = null,
    val packages: List<PackageDto> = emptyList(),
    val reviews: JsonElement? = null
)

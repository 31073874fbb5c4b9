/*
 * Serializable catalog reply; absent fields default to an empty list and maxStores 3.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PhotographerCatalogResponse(
    val list: List<PhotographerCatalogItem> = emptyList(),
    val maxStores: Int = 3,
)

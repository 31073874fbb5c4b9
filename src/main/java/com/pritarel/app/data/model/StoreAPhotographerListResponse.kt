/*
 * Serializable response holding StoreAPhotographer entries and StoreAProfessionCounts; any field
 * missing from the payload takes its default.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StoreAPhotographerListResponse(
    val list: List<StoreAPhotographer> = emptyList(),
    val counts: StoreAProfessionCounts = StoreAProfessionCounts(),
    val maxStores: Int = 3,
)

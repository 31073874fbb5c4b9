/*
 * Serializable response holding StoreAPhotographerApplication entries; a missing list decodes as
 * empty.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StoreAPhotographerApplicationListResponse(
    val list: List<StoreAPhotographerApplication> = emptyList(),
)

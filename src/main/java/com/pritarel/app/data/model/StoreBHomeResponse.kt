package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

// ═════════════════════ Store B Models ═════════════════════

@Serializable
data class StoreBHomeResponse(
    val store: CatalogStoreDetail = CatalogStoreDetail(),
    val rating: Double = 0.0,
    val reviewCount: Int = 0,
    val packages: List<PackageDto> = emptyList()
)

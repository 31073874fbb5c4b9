package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

// ═════════════════════ Store B Models ═════════════════════

@Serializable
data class StoreBHomeResponse(
    val store: StoreBInfo = StoreBInfo(),
    val rating: Double = 0.0,
    val reviewCount: Int = 0,
    val packages: List<StoreBPackageDto> = emptyList()
)

package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

// 套餐項目
@Serializable
data class PackageItemDto(
    val id: Long = 0L,
    val name: String = "",
    val includes: String = "",
    val duration: String = "",
    val price: Double? = null,
    val storeASettlePrice: Double? = null,
    val sales: Int = 0
)

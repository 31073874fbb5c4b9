package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

// 套餐行程地點
@Serializable
data class PackageLocationDto(
    val address: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val name: String = ""
)

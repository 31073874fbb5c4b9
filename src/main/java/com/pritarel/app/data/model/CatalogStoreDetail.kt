package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * 店铺档案。
 */
@Serializable
data class CatalogStoreDetail(
    val id: Long = 0L,
    val name: String = "",
    val logo: String = "",
    val address: String = "",
    val intro: String = "",
    val phone: String = "",
    val serviceWechat: String = "",
    val contactName: String = "",
    val rating: Double = 0.0,
    val reviewCount: Int = 0,
    val locationName: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
)

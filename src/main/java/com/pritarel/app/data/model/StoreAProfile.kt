package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * 商家店铺资料。
 */
@Serializable
data class StoreAProfile(
    val id: Long = 0,
    val name: String = "",
    val contactName: String = "",
    val contactPhone: String = "",
    val address: String = "",
    val avatar: String = "",
    val homeCover: String = "",
    val businessLicense: String = "",
    val licenseStatus: String = "",
    val licenseRejectReason: String = "",
    val status: String = "",
    val createdAt: String = "",
    val locationName: String = "",
    val lat: Double? = null,
    val lng: Double? = null
) {
    /** 店铺名；为空白时回退兜底文案 */
    val displayName: String get() = name.ifBlank { "我的店铺" }
}

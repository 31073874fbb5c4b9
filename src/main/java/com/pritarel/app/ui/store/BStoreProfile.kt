package com.pritarel.app.ui.store

/** 商家店铺档案：{id,name,contactName,phone,address,intro,logo,serviceWechat,status,email,lat,lng,locationName}。 */
data class BStoreProfile(
    val id: Long = 0L,
    val name: String = "",
    val contactName: String = "",
    val phone: String = "",
    val address: String = "",
    val intro: String = "",
    val logo: String = "",
    val serviceWechat: String = "",
    val status: String = "",
    val email: String = "",
    /** 坐标与位置名称；未设置时为 null。 */
    val lat: Double? = null,
    val lng: Double? = null,
    val locationName: String = "",
)

package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * 订货套餐绑定。
 *
 * 绑定目标类型存储在 [targetType] 中。
 */
@Serializable
data class OnlinePackageBinding(
    val id: Long = 0,
    val channel: String = "",
    /** 前端展示名称 */
    val name: String = "",
    val price: Double = 0.0,
    /** 绑定的本地套餐ID */
    val packageId: Long? = null,
    /** 绑定的套餐商品ID */
    val packageItemId: Long? = null,
    /** 绑定的 A 套餐 ID */
    val storeAPackageId: Long? = null,
    /** 状态，默认 on */
    val status: String = "on",
    /** 绑定目标类型 */
    val targetType: String = "",
    /** 关联 A 套餐信息 */
    val storeAPackageName: String = "",
    val storeAPackagePrice: Double? = null,
    val storeAPackageServiceType: String = "",
    val storeAPackageBindType: String = "",
    /** 关联本地套餐名称 */
    val packageName: String = "",
    val packagePrice: Double? = null,
    /** 关联套餐商品名称 */
    val packageItemName: String = "",
    val packageItemPrice: Double? = null,
    /** B店铺名称 */
    val storeBName: String = ""
)

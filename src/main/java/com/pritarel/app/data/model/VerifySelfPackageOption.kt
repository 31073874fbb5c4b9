package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 自助核验的套餐选项。 */
@Serializable
data class VerifySelfPackageOption(
    val onlinePackageId: Long = 0,
    val channel: String = "",
    val name: String = "",
    val price: Double = 0.0,
    val amount: Double = 0.0,
    val storeAPackageId: Long = 0,
    val packageName: String = "",
    val serviceType: String = "",
    val fulfillPhotographer: Boolean = false,
    val fulfillStoreB: Boolean = false,
    val defaultFulfill: String = "",
    val storeBindings: List<SelfStoreBinding> = emptyList(),
)

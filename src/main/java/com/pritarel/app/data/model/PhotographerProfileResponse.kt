package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * 摄影师资料接口的返回。
 */
@Serializable
data class PhotographerProfileResponse(
    val profile: PhotographerProfile? = null,
    val stores: List<PhotographerStoreLink> = emptyList(),
    val maxStores: Int = 3
)

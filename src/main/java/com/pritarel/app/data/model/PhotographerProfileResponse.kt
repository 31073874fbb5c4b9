package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * 写真家プロフィール API のレスポンス。
 */
@Serializable
data class PhotographerProfileResponse(
    val profile: PhotographerProfile? = null,
    val stores: List<PhotographerStoreLink> = emptyList(),
    val maxStores: Int = 3
)

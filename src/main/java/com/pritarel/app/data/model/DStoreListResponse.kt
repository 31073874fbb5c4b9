/*
 * Serializable store list with a total count; missing keys decode to an empty list and zero.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DStoreListResponse(
    val stores: List<DStoreInfo> = emptyList(),
    val total: Int = 0
)

/*
 * Holds one serializable address entry; every field has a default.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Keys missing from decoded input take these defaults instead of failing.
 */
@Serializable
data class DAddress(
    val id: Long = 0,
    val name: String = "",
    val phone: String = "",
    val region: String = "",   // 地区
    val detail: String = "",
)

/*
 * Describes one cooperation with store B; every field has a default, so absent keys decode as zero
 * or empty strings.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CooperationItem(
    val id: Long = 0,
    val storeBId: Long = 0,
    val storeBName: String = "",
    val storeBLogo: String = "",
    val status: String = "",
    val chargeMode: String = "",
    val createdAt: String = ""
)

package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * [kotlinx.serialization] relies on property names matching JSON keys exactly by default.
 */
@Serializable
data class StoreAPhotographerApplication(
    val id: Long = 0,
    val photographerId: Long = 0,
    val status: String = "pending",
    val applyRole: String = "parttime",
    val createdAt: String = "",
    val reviewedAt: String? = null,
    val photographerName: String = "",
    val photographerPhone: String = "",
    val photographerAvatar: String = ""
)

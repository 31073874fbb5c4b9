/*
 * Holds one photographer catalog entry as a serializable data class.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding fills keys missing from input with it.
 */
@Serializable
data class PhotographerCatalogItem(
    val id: Long = 0,
    val name: String = "",
    val avatar: String = "",
    val profession: String = "photographer",
    val professionText: String = "摄影师",
    val onDuty: Boolean = false,
    val avgRating: Double = 0.0,
    val orderCount: Int = 0,
    val intro: String = "",
    val styles: String = "",
    val canInvite: Boolean = true,
)

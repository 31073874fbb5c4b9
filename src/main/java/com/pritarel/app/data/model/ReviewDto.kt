/*
 * A review record decoded with kotlinx.serialization; every property has a default, so keys
 * missing from the input decode to zero, empty or null.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * subRatings stays an untyped JsonObject, so decoding accepts any nested keys and values without
 * checking them.
 */
@Serializable
data class ReviewDto(
    val id: Long = 0,
    val targetType: String = "",
    val stars: Int = 0,
    val content: String = "",
    val images: List<String> = emptyList(),
    val subRatings: JsonObject? = null,
    val customerName: String = "",
    val photographerName: String = "",
    val packageName: String = "",
    val reply: String = "",
    val createdAt: String = "",
)

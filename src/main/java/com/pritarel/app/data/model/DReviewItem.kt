/*
 * Holds one review decoded with kotlinx.serialization; every property has a default, so fields
 * missing from the JSON decode as empty, zero or null.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * subRatings stays a raw JsonElement, so sub-rating JSON of any shape decodes without a fixed
 * class.
 */
@Serializable
data class DReviewItem(
    val id: Long = 0,
    val targetType: String = "",
    val targetId: Long? = null,
    val targetName: String = "",
    val stars: Int = 0,
    val subRatings: JsonElement? = null,
    val content: String = "",
    val images: List<String> = emptyList(),
    val reply: String = "",
    val replyAt: String = "",
    val createdAt: String = "",
    val order: ReviewOrderBrief? = null,
)

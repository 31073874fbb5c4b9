package com.pritarel.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 摄影师评价
 * subRatings 是动态 JSON 结构，这里统一用 JsonElement
 */
@Serializable
data class PhotographerReview(
    val id: Long = 0L,
    val stars: Int = 0,
    val subRatings: JsonElement? = null,
    val content: String = "",
    val reply: String = "",
    val replyAt: String = "",
    val createdAt: String = "",
    val order: ReviewOrderBrief? = null
)

package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * 评价列表响应：{list: [...]}
 */
@Serializable
data class ReviewListResponse(
    val list: List<ReviewDto> = emptyList(),
)

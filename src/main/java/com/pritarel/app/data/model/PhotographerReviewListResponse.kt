/*
 * Serializable review list with average and count; missing fields decode to empty or zero.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PhotographerReviewListResponse(
    val list: List<PhotographerReview> = emptyList(),
    val avg:  Double = 0.0,
    val count: Int = 0
)

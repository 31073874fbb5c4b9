package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 顾客的评价列表 */
@Serializable
data class DReviewListResponse(val list: List<DReviewItem> = emptyList())

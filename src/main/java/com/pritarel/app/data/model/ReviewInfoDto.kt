package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * 评价信息
 *
 * @property pending 尚未完成的评价目标
 * @property allStagesDone 所有阶段是否均已完成评价
 * @property reviewed 已完成评价的阶段列表
 */
@Serializable
data class ReviewInfoDto(
    val pending: List<ReviewPendingTarget> = emptyList(),
    val allStagesDone: Boolean = false,
    val reviewed: List<String> = emptyList(),
)

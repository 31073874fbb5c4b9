package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

// ─── 摄影师详情 ───

@Serializable
data class PhotographerBrief(
    val id: Long = 0,
    val name: String = "",
    val avatar: String = "",
    val intro: String = "",
    val styles: String = "",
    val phone: String = "",
    val avgRating: Double = 0.0,
    val orderCount: Int = 0,
)

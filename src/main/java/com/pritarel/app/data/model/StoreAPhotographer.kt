package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * 门店的摄影师视图。
 */
@Serializable
data class StoreAPhotographer(
    val id: Long = 0,
    val name: String = "",
    val phone: String = "",
    val avatar: String = "",
    val role: String = "parttime",
    val roleText: String = "兼职",
    val onDuty: Boolean = false,
    val orderCount: Int = 0,
    val avgRating: Double = 0.0,
    val status: String = "",
    val profession: String = "photographer",
    val professionText: String = "摄影师",
    /** 当前是否空闲 */
    val idle: Boolean = false,
    /** 忙碌的订单数 */
    val busyCount: Int = 0,
    /** 今日预约数 */
    val todayCount: Int = 0,
)

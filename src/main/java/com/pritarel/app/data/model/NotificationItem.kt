package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 通知；read 为 0 / 1，refId 为关联订单 id */
@Serializable
data class NotificationItem(
    val id: Long = 0,
    val type: String = "",
    val title: String = "",
    val content: String = "",
    val refId: Long? = null,
    val read: Int = 0,
    val createdAt: String = "",
    val category: String = "",
)

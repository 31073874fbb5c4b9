package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 通知列表响应（含未读数） */
@Serializable
data class NotificationListResponse(
    val list: List<NotificationItem> = emptyList(),
    val unread: Int = 0
)

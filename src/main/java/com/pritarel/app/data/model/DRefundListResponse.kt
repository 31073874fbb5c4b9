package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 顾客的退款列表 */
@Serializable
data class DRefundListResponse(val list: List<RefundItem> = emptyList())

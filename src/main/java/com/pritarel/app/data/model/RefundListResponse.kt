package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 退款列表 */
@Serializable
data class RefundListResponse(val list: List<RefundItem> = emptyList())

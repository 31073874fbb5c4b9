package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 账单列表响应（含汇总） */
@Serializable
data class BillListResponse(
    val list: List<BillItem> = emptyList(),
    val totalWechat: Double = 0.0,
    val totalCredit: Double = 0.0,
    val count: Int = 0
)

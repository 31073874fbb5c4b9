/*
 * Decoded bill items plus wechat and credit totals and a count, each empty or zero when absent.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PhotographerBillListResponse(
    val list: List<BillItem> = emptyList(),
    val totalWechat: Double = 0.0,
    val totalCredit: Double = 0.0,
    val count: Int = 0
)

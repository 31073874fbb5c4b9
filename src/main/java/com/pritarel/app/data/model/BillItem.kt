package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * 商家账单
 */
@Serializable
data class BillItem(
    val id: Long = 0,
    val orderNo: String = "",
    val storeBName: String = "",
    val packageName: String = "",
    val customerName: String = "",
    val shootTime: String = "",
    val amount: Double = 0.0,
    val payMethod: String = "",
    val status: String = "",
    val paidAt: String = "",
    val createdAt: String = "",
    val billDate: String = ""
)

/*
 * Holds one refund request as a kotlinx.serialization record, tying an order and two stores to
 * customer details, a reason, a status and review times.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a field missing from the input is decoded as 0, 0.0, an empty
 * string or, for storeBId only, null.
 */
@Serializable
data class RefundItem(
    val id: Long = 0,
    val orderId: Long = 0,
    val storeBId: Long? = null,
    val orderNo: String = "",
    val amount: Double = 0.0,
    val shootTime: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val packageName: String = "",
    val storeBName: String = "",
    val storeAName: String = "",
    val reason: String = "",
    val status: String = "",
    val rejectBy: String = "",
    val createdAt: String = "",
    val aReviewedAt: String = "",
    val bReviewedAt: String = ""
)

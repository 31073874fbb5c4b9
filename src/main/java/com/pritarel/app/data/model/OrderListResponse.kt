/*
 * Serializable order list payload; missing fields decode as an empty list and zero total.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OrderListResponse(
    val list: List<OrderItem> = emptyList(),
    val total: Int = 0
)

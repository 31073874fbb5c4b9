/*
 * Serializable single-order payload; a missing order decodes as null and a missing count as zero.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OrderResponse(
    val order: OrderItem? = null,
    val count: Int = 0
)

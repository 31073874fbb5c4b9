package com.pritarel.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The detail of one order.
 */
@Serializable
data class OrderDetailResponse(
    val order: OrderItem = OrderItem(),
    val storeA: JsonElement? = null,
    val storeB: JsonElement? = null,
    @SerialName("package") val packageInfo: JsonElement? = null,
    val photographer: JsonElement? = null,
    val reviews: JsonElement? = null,
    val photos: List<String> = emptyList(),
    val confirmations: List<ConfirmationDto> = emptyList(),
    val deliveries: OrderDeliveries? = null,
    val reviewInfo: ReviewInfoDto? = null,
    val services: List<CustomerServiceDto> = emptyList()
)

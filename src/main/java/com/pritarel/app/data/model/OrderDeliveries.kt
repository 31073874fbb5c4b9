package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Delivered photos of an order, split into `negative` and `retouched`.
 * Either list may be absent, so every field defaults to an empty list.
 */
@Serializable
data class OrderDeliveries(
    val negative: List<DeliveryPhoto> = emptyList(),
    val retouched: List<DeliveryPhoto> = emptyList(),
) {
    /**
     * True only when both lists are empty; one non-empty list makes it false.
     */
    val isEmpty: Boolean get() = negative.isEmpty() && retouched.isEmpty()
}

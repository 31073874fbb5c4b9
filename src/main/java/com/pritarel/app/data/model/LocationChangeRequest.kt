/*
 * Serializable request to change an order's location; every field has a default, so decoding
 * accepts partial input.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LocationChangeRequest(
    val id: Long = 0,
    val orderId: Long = 0,
    val storeBId: Long? = null,
    val requestedLocation: String = "",
    val reason: String = "",
    val status: String = "pending",
    val createdAt: String = ""
)

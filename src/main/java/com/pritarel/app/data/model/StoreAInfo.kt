/*
 * Holds one store's identity, address, coordinates and contact details as an immutable value that
 * kotlinx.serialization can encode and decode.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when a field is absent; missing coordinates
 * stay null, not zero.
 */
@Serializable
data class StoreAInfo(
    val id: Long = 0,
    val name: String = "",
    val avatar: String = "",
    val address: String = "",
    val locationName: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val contactPhone: String = "",
    val servicePhone: String = "",
    val serviceWechat: String = "",
    val qrToken: String = ""
)

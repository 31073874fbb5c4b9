/*
 * Serializable store record; defaults let decoding skip missing keys, leaving absent lat and lng
 * null.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DStoreInfo(
    val id: Long = 0,
    val name: String = "",
    val avatar: String = "",
    val address: String = "",
    val locationName: String = "",
    val lat: Double? = null,
    val lng: Double? = null
)

/*
 * One delivered photo, where absent fields decode as 0L or empty strings.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryPhoto(
    val id: Long = 0L,
    val url: String = "",
    val thumbUrl: String = "",
)

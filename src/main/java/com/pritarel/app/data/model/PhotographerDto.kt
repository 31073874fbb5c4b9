/*
 * Serializable photographer record; any absent field defaults to zero or an empty string.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PhotographerDto(
    val id: Long = 0,
    val name: String = "",
    val styles: String = "",
    val phone: String = "",
)

/*
 * Serializable customer address; any field missing from the input takes its zero or empty default.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CustomerAddressDto(
    val id: Long = 0,
    val name: String = "",
    val phone: String = "",
    val region: String = "",
    val detail: String = ""
)

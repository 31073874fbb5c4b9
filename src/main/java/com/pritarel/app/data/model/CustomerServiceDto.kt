/*
 * Serializable customer service contact record; each field left out of the input decodes as an
 * empty string.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CustomerServiceDto(
    val role: String = "",
    val name: String = "",
    val wechat: String = "",
    val phone: String = "",
)

/*
 * Serializable wrapper for a list of customer addresses; a missing list field decodes as empty.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CustomerAddressListResponse(
    val list: List<CustomerAddressDto> = emptyList(),
)

/*
 * Holds a decoded profile and its addresses; missing fields fall back to an empty profile or an
 * empty list.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DProfileResponse(
    val profile: DProfile = DProfile(),
    val addresses: List<DAddress> = emptyList(),
)

/*
 * Holds decoded CoopInvite entries; an absent list field decodes as empty.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CoopInviteListResponse(
    val list: List<CoopInvite> = emptyList()
)

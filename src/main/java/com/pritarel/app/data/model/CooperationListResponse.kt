/*
 * Serializable wrapper for a CooperationItem list; a missing list decodes as empty.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CooperationListResponse(
    val list: List<CooperationItem> = emptyList()
)

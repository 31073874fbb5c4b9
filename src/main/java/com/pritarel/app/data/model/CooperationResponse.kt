/*
 * Serializable wrapper for one CooperationItem, which decodes as null when the field is absent.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CooperationResponse(
    val cooperation: CooperationItem? = null
)

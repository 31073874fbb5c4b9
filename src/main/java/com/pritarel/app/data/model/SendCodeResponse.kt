/*
 * Serializable reply model; any missing field decodes to false, an empty string or null.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeResponse(
    val ok: Boolean = false,
    val type: String = "",
    val devCode: String? = null,
)

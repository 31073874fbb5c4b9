/*
 * Serializable response in which any absent field decodes to its default: registered becomes
 * false, and hasPassword and status become null.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckPhoneResponse(
    val registered: Boolean = false,
    val hasPassword: Boolean? = null,
    val status: String? = null
)

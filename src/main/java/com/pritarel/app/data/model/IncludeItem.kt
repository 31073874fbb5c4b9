/*
 * Serializable name and count pair whose defaults let decoding skip absent keys.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class IncludeItem(
    val name: String = "",
    val count: Int = 0
)

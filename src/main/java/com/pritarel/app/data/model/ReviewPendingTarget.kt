/*
 * Serializable type, label and name text, each defaulting to empty when absent.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReviewPendingTarget(
    val type: String = "",
    val label: String = "",
    val name: String = "",
)

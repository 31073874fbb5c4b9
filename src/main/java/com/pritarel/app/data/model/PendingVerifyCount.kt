/*
 * Serializable holder of three integer counts, each defaulting to zero when missing from input.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PendingVerifyCount(
    val total: Int = 0,
    val pending: Int = 0,
    val rejected: Int = 0,
)

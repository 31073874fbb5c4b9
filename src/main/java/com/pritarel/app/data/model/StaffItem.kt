/*
 * Serializable staff record; absent fields decode to their defaults, and userId and storeAId may
 * stay null.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StaffItem(
    val id: Long = 0,
    val userId: Long? = null,
    val storeAId: Long? = null,
    val name: String = "",
    val phone: String = "",
    val status: String = "",
    val createdAt: String = "",
)

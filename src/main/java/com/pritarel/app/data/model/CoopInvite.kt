/*
 * Serializable record of a store–photographer cooperation invite whose derived properties turn its
 * raw fields into display labels.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CoopInvite(
    val id: Long = 0,
    val storeType: String = "A",
    val storeId: Long = 0,
    val storeName: String = "",
    val photographerName: String = "",
    val photographerPhone: String = "",
    val avatar: String = "",
    val role: String = "parttime",
    val status: String = "pending",
    val createdAt: String = ""
) {
    /**
     * Falls back to photographerName, then photographerPhone, when the earlier field is blank or
     * whitespace-only, so the result can still be empty.
     */
    val displayName: String get() = storeName.ifBlank { photographerName.ifBlank { photographerPhone } }
    /**
     * Any role other than "resident", including unknown values, gets the part-time label.
     */
    val roleText: String get() = if (role == "resident") "驻店" else "兼职"
    /**
     * Only "A" gets the first label; every other storeType gets the second.
     */
    val typeText: String get() = if (storeType == "A") "妆造店" else "摄影店"
}

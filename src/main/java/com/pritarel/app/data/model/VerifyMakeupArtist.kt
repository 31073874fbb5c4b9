/*
 * Holds one person's id, name, phone, role, duty flags and two counts as a serializable value
 * record.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills absent fields, such as role with "parttime".
 */
@Serializable
data class VerifyMakeupArtist(
    val id: Long = 0,
    val name: String = "",
    val phone: String = "",
    val role: String = "parttime",
    val roleText: String = "兼职",
    val onDuty: Boolean = false,
    val idle: Boolean = false,
    val busyCount: Int = 0,
    val todayCount: Int = 0
)

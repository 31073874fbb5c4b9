/*
 * Holds one photographer's profile as a kotlinx-serializable value class, with defaults on every
 * field so partial data still decodes.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take the defaults shown, so absent profession becomes
 * "photographer", while userId and storeBId stay null instead of 0.
 */
@Serializable
data class PhotographerProfile(
    val id: Long = 0,
    val userId: Long? = null,
    val profession: String = "photographer",
    val professionText: String = "摄影师",
    val storeBId: Long? = null,
    val storeBName: String? = null,
    val phone: String = "",
    val name: String = "",
    val gender: String = "male",
    val avatar: String = "",
    val intro: String = "",
    val styles: String = "",
    val onDuty: Boolean = false,
    val status: String = "linked",
    val avgRating: Double = 0.0,
    val orderCount: Int = 0,
    val createdAt: String = ""
) {
    // Maps "female" or "女" to "female"; any other value counts as "male"
    val genderNormalized: String get() = when (gender) {
        "female", "女" -> "female"
        else -> "male"
    }
}

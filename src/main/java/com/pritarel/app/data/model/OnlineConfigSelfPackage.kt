package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * A package from the online config. Every field is optional when decoding;
 * `status` defaults to "on".
 */
@Serializable
data class OnlineConfigSelfPackage(
    val id: Long = 0,
    val name: String = "",
    val serviceType: String = "",
    val price: Double = 0.0,
    val status: String = "on",
)

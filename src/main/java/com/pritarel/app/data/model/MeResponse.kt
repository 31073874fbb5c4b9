package com.pritarel.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field has a default, so absent keys still decode; JsonElement fields accept any JSON
 * shape.
 */
@Serializable
data class MeResponse(
    val user: UserDto = UserDto(),
    val profile: JsonElement? = null,
    val frozen: JsonElement? = null,
    val licenseGateOn: JsonElement? = null,
    val hasPassword: Boolean = false,
    val mustChangePassword: Boolean = false,
    val staff: JsonElement? = null,
)

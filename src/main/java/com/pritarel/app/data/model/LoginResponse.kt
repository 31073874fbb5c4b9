/*
 * Login result where every field has a default, so absent keys decode without error.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Profile, identities and frozen stay raw JSON trees for callers to read.
 */
@Serializable
data class LoginResponse(
    val token: String = "",
    val needRegister: Boolean = false,
    val needProfile: Boolean = false,
    val mustChangePassword: Boolean = false,
    val user: UserDto = UserDto(),
    val profile: JsonElement? = null,
    val identities: JsonElement? = null,
    val frozen: JsonElement? = null,
)

/*
 * Models the decoded current-user response and reads its loosely typed JSON fields through
 * extension helpers, which return null or false when a field has another shape.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Every field has a default, so a response without a given key still decodes.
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

/**
 * A JSON null, array or primitive gives null here, as does a missing profile.
 */
fun MeResponse.getProfileObject(): JsonObject? = profile as? JsonObject

fun MeResponse.getStaffObject(): JsonObject? = staff as? JsonObject

/** true、"true" 或非 0 数字为冻结 */
fun MeResponse.getFrozenBool(): Boolean =
    (frozen as? JsonPrimitive)?.content.let { it == "true" || (it?.toDoubleOrNull() ?: 0.0) != 0.0 }

package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 当前用户 */
@Serializable
data class UserDto(
    val phone: String = "",
    val email: String = "",
)

package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

// 用户资料模型
@Serializable
data class DProfile(
    val phone: String = "",
    val name: String = "",
    val avatar: String = "",
    val address: String = "",
    val intro: String = "",
    val complete: Boolean = false,
)

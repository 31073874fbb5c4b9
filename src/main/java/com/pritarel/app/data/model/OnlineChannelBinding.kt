package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 在线渠道绑定信息 */
@Serializable
data class OnlineChannelBinding(
    val id: Long = 0L,
    val channel: String = "",
    val name: String = "",
    val price: Double = 0.0
)

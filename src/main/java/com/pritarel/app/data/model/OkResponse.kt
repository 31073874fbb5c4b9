package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 通用响应，只有 ok 字段 */
@Serializable
data class OkResponse(val ok: Boolean = false)
